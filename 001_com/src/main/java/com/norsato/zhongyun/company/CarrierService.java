/*
 * Marker interface for carrier services; it declares no methods.
 */
package com.norsato.zhongyun.company;

public interface CarrierService {
}
