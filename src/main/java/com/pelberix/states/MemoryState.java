/*
 * Defines a ledger state under MemoryContract that carries nothing but its participants: the
 * initiator first, then each counterparty in list order.
 */
package com.pelberix.states;

import com.pelberix.contracts.MemoryContract;

import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.BelongsToContract;
import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.core.identity.Party;

@BelongsToContract(MemoryContract.class)
public class MemoryState implements ContractState {

    private final List<AbstractParty> participants = new ArrayList<>();

    /**
     * Duplicates are kept, so an initiator that is also in counterParties appears twice.
     */
    public MemoryState(final Party initiator, final List<Party> counterParties) {
        participants.add(initiator);
        participants.addAll(counterParties);
    }

    @Override
    public List<AbstractParty> getParticipants() { return participants;}

}
