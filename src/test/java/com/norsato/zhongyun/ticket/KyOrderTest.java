package com.norsato.zhongyun.ticket;

import static org.junit.Assert.assertEquals;

import com.norsato.tern.NamedId;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rule that splits the order search into its valid and invalid pages. */
public class KyOrderTest {
    @Test
    public void orderStatesAreValidOrInvalid() {
        List<Integer> valid = Arrays.asList(1, 2, 3, 6, 9, 10, 16, 17);
        for (NamedId state : KyOrder.allStatusCodes)
            assertEquals(state.name, valid.contains(state.id), KyOrder.isValid(state.id));
    }
}
