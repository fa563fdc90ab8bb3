package com.norsato.zhongyun.company.a;

import com.norsato.tern.ext.ManagerProvider;

/**
 * 承运人Store
 */
public interface CompanyStore extends ManagerProvider {
}
