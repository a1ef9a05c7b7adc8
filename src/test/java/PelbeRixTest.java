/*
 * Runs PelbeRix on a StandInNetwork made of a notary, an initiator and two counterparties, then
 * checks what each node recorded and which calls are refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import net.corda.core.flows.FlowException;

import org.junit.Test;

public class PelbeRixTest {

    private final StandInNetwork network = new StandInNetwork();

    @Test
    public void memoryRecordsOneTransactionSignedByAll() throws Exception {
        // The last of the five arguments, run1, is what reappears in the final progress step
        // label.
        var flow = network.start("Memory", List.of("2", "3", "-1", "5", "run1"));

        assertEquals("memory run1", flow.getProgressTracker().getCurrentStep().getLabel());
        var signers = List.of(network.initiator, network.partyA, network.partyB, network.notary);
        var stx = network.initiator.vault.get(0);
        // Only the three non-notary nodes are checked: each must hold exactly this one
        // transaction.
        for (var node : signers.subList(0, 3)) assertEquals(List.of(stx), node.vault);
        stx.verifyRequiredSignatures();
        // Signature order follows the flow: the initiator signs first, then PartyA and PartyB in
        // session order, and the notary signs last during finality.
        assertEquals(signers.stream().map(node -> node.party.getOwningKey()).toList(), stx.getSigs().stream().map(sig -> sig.getBy()).toList());
        assertEquals(signers.subList(0, 3).stream().map(node -> node.party).toList(), stx.getTx().getOutputStates().get(0).getParticipants());
    }

    @Test
    public void memoryRefusesOtherCalls() {
        for (var args : List.of(List.of("2", "3", "0", "5"), List.of("2", "3", "0", "5", "run1", "extra")))
            assertEquals("Call to Memory must have 5 parameters", assertThrows(FlowException.class, () -> network.start("Memory", args)).getMessage());
        assertEquals("Not yet implemented function called",
                assertThrows(FlowException.class, () -> network.start("Cpu", List.of("1", "1", "0", "1", "x"))).getMessage());
        // A refused call must leave every vault empty, the notary's included.
        for (var node : network.nodes) assertEquals(List.of(), node.vault);
    }
}
