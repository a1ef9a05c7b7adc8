package com.pelberix.contracts;

import net.corda.core.contracts.CommandData;
import net.corda.core.contracts.Contract;
import net.corda.core.transactions.LedgerTransaction;

public class MemoryContract implements Contract {

    public static class Dummy implements CommandData {}

    // No rule of its own: PelbeRixResponder checks the transaction
    @Override
    public void verify(final LedgerTransaction tx) {}

}
