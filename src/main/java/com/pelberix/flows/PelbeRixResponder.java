package com.pelberix.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.pelberix.contracts.MemoryContract;
import com.pelberix.states.MemoryState;

import net.corda.core.contracts.Command;
import net.corda.core.contracts.ContractState;
import net.corda.core.crypto.SecureHash;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatedBy;
import net.corda.core.flows.ReceiveFinalityFlow;
import net.corda.core.flows.SignTransactionFlow;
import net.corda.core.transactions.SignedTransaction;

import org.jetbrains.annotations.NotNull;

@InitiatedBy(PelbeRix.class)
public class PelbeRixResponder extends FlowLogic<Void> {

    private final FlowSession otherPartySession;

    public PelbeRixResponder(final FlowSession otherPartySession) {
        this.otherPartySession = otherPartySession;
    }

    @Suspendable
    @Override
    public Void call() throws FlowException {

        class SignTxFlow extends SignTransactionFlow {

            SignTxFlow(FlowSession otherPartySession) {
                super(otherPartySession);
            }

            @Override
            protected void checkTransaction(@NotNull final SignedTransaction stx) {
                if (!stx.getTx().getInputs().isEmpty()) {
                    throw new IllegalArgumentException("Memory transaction must not consume inputs");
                }
                if (stx.getTx().getOutputStates().isEmpty()) {
                    throw new IllegalArgumentException("Memory transaction must have an output");
                }
                for (ContractState state : stx.getTx().getOutputStates()) {
                    if (!(state instanceof MemoryState)) {
                        throw new IllegalArgumentException("Memory transaction outputs must be MemoryState");
                    }
                }
                for (Command<?> command : stx.getTx().getCommands()) {
                    if (!(command.getValue() instanceof MemoryContract.Dummy)) {
                        throw new IllegalArgumentException("Memory transaction commands must be Dummy");
                    }
                }
            }
        }

        SignedTransaction signedTransaction = subFlow(new SignTxFlow(otherPartySession));

        SecureHash expectedTxId = signedTransaction.getId();
        subFlow(new ReceiveFinalityFlow(otherPartySession, expectedTxId));

        return null;

    }

}
