package com.pelberix.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.pelberix.contracts.MemoryContract;
import com.pelberix.states.MemoryState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.Command;
import net.corda.core.flows.CollectSignaturesFlow;
import net.corda.core.flows.FinalityFlow;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatingFlow;
import net.corda.core.flows.StartableByRPC;
import net.corda.core.identity.Party;
import net.corda.core.transactions.TransactionBuilder;
import net.corda.core.utilities.ProgressTracker;

@InitiatingFlow
@StartableByRPC
public class PelbeRix extends FlowLogic<Void> {

    private static final String CHARACTERS =
            "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

    private final String[] args;
    private final String function;
    private Party notary;
    private List<Party> counterParties;

    private final ProgressTracker.Step memory;
    private final ProgressTracker progressTracker;

    public ProgressTracker getProgressTracker() { return progressTracker;}

    public PelbeRix(final String functionName, final List<String> args, final Party notaryParty, final List<Party> counterPartyList) {

        if(notaryParty != null) notary = notaryParty;
        if(counterPartyList != null) counterParties = counterPartyList;

        this.function = functionName;
        this.args = args.toArray(new String[0]);

        String signature = this.args.length > 4 ? this.args[4] : "";

        this.memory = new ProgressTracker.Step("memory " + signature);

        this.progressTracker = new ProgressTracker(memory);

    }

    @Suspendable
    private void memory(int lenOut, int lenIn, int firstChar, int length) throws FlowException {

        var arr = new String[lenOut][];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = new String[lenIn];
        }

        for(int i=0; i<lenOut; i++)
            for(int j=0; j<lenIn; j++) {
                arr[i][j] = getChars(firstChar + i + j, length + i + j);
            }
        var txBuilder = new TransactionBuilder(notary);

        MemoryState outputState = new MemoryState(getOurIdentity(), counterParties);
        txBuilder.addOutputState(outputState);

        List<PublicKey> requiredSigners = new ArrayList<>();
        counterParties.forEach(party -> requiredSigners.add(party.getOwningKey()));

        var command = new Command<>(new MemoryContract.Dummy(), requiredSigners);
        txBuilder.addCommand(command);

        var signedTx = getServiceHub().signInitialTransaction(txBuilder);

        List<FlowSession> sessionList = new ArrayList<>();
        counterParties.forEach(party -> sessionList.add(initiateFlow(party)));

        try {

            var fullySignedTx = subFlow(
                    new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.Companion.tracker()));

            subFlow(new FinalityFlow(fullySignedTx, sessionList));


        } catch (FlowException ex) {
            getLogger().error("Error while handling flow "+ex.getMessage());
            throw new FlowException("Error while handling flow " + getRunId() + " " + ex.getMessage());
        }

        progressTracker.setCurrentStep(memory);

    }

    // Builds a string of the given length by cycling through CHARACTERS
    private String getChars(int firstChar, int length) {

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = firstChar; i < (length + firstChar); i++) {
            stringBuilder.append(CHARACTERS.toCharArray()[Math.floorMod(i, CHARACTERS.length())]);
        }
        return stringBuilder.toString();

    }

    @Suspendable
    @Override
    public Void call() throws FlowException {

        if("Memory".equals(function)) {

            if(this.args.length != 5) {
                throw new FlowException("Call to Memory must have 5 parameters");
            }

            int lenOut = Integer.parseInt(this.args[0]);
            int lenIn = Integer.parseInt(this.args[1]);
            int firstChar = Integer.parseInt(this.args[2]);
            int length = Integer.parseInt(this.args[3]);

            memory(lenOut, lenIn, firstChar, length);

        }
        else {
            throw new FlowException("Not yet implemented function called");
        }

        return null;

    }


}
