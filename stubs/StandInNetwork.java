// Stand-in for the Corda nodes these flows run on, which cannot run here: keys, vaults, in-memory sessions and the
// node's part of the flows that PelbeRix calls, on the real corda-core.
import com.pelberix.flows.PelbeRix;
import com.pelberix.flows.PelbeRixResponder;

import java.lang.invoke.*;
import java.lang.reflect.*;
import java.security.KeyPair;
import java.util.*;
import java.util.concurrent.*;

import net.corda.core.crypto.*;
import net.corda.core.flows.*;
import net.corda.core.identity.*;
import net.corda.core.internal.FlowStateMachine;
import net.corda.core.internal.telemetry.TelemetryServiceImpl;
import net.corda.core.node.ServiceHub;
import net.corda.core.serialization.*;
import net.corda.core.serialization.internal.*;
import net.corda.core.transactions.*;
import net.corda.core.utilities.*;

import org.slf4j.LoggerFactory;

public class StandInNetwork {

    static {
        // Serializes by reference: the bytes are an index into a list
        var objects = new ArrayList<Object>();
        var factory = new SerializationFactory() {
            public synchronized <T> T deserialize(ByteSequence bytes, Class<T> type, SerializationContext context) {
                return type.cast(objects.get(Integer.parseInt(new String(bytes.getBytes()))));
            }

            public <T> ObjectWithCompatibleContext<T> deserializeWithCompatibleContext(ByteSequence bytes, Class<T> type, SerializationContext context) {
                return new ObjectWithCompatibleContext<>(deserialize(bytes, type, context), context);
            }

            public synchronized <T> SerializedBytes<T> serialize(T obj, SerializationContext context) {
                if (!objects.contains(obj)) objects.add(obj);
                return new SerializedBytes<>(String.valueOf(objects.indexOf(obj)).getBytes());
            }
        };
        var context = proxy((proxy, method, args) -> null, SerializationContext.class);
        SerializationEnvironmentKt.setNodeSerializationEnv(SerializationEnvironment.Companion.with(factory, (SerializationContext) context, null, null, null, null, null));
    }

    private final List<Thread> threads = new ArrayList<>();
    public final List<Node> nodes = new ArrayList<>();
    public final Node notary = new Node("Notary"), initiator = new Node("Initiator"), partyA = new Node("PartyA"), partyB = new Node("PartyB");

    // Starts PelbeRix as RPC does, then waits for the counterparties' flows
    public PelbeRix start(String function, List<String> args) throws Exception {
        var flow = new PelbeRix(function, args, notary.party, List.of(partyA.party, partyB.party));
        initiator.run(flow);
        for (Thread thread : threads) thread.join();
        return flow;
    }

    private static Object proxy(InvocationHandler handler, Class<?>... types) {
        return Proxy.newProxyInstance(StandInNetwork.class.getClassLoader(), types, handler);
    }

    private static Object field(Object obj, String name) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    static class Session extends FlowSession {
        private final Party counterparty;
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        private Session other;

        Session(Party counterparty) { this.counterparty = counterparty; }

        public Destination getDestination() { return counterparty; }
        public Party getCounterparty() { return counterparty; }
        /**
         * Gives null in this stub, whereas Corda returns the counterparty's flow name and version.
         */
        public FlowInfo getCounterpartyFlowInfo(boolean maySkip) { return null; }
        public FlowInfo getCounterpartyFlowInfo() { return null; }
        public <R> UntrustworthyData<R> sendAndReceive(Class<R> type, Object payload, boolean maySkip) { return sendAndReceive(type, payload); }
        public <R> UntrustworthyData<R> receive(Class<R> type, boolean maySkip) { return receive(type); }
        public void send(Object payload, boolean maySkip) { send(payload); }
        /**
         * Hands over the object itself, with no serialization, so both sides share one instance,
         * unlike Corda, which sends a serialized copy to the other node.
         */
        public void send(Object payload) { other.received.add(payload); }
        public void close() {}

        public <R> UntrustworthyData<R> sendAndReceive(Class<R> type, Object payload) { send(payload); return receive(type); }

        public <R> UntrustworthyData<R> receive(Class<R> type) {
            try {
                Object payload = received.take();
                if (payload instanceof Throwable) throw new UnexpectedFlowEndException("Counter-flow errored", (Throwable) payload);
                return new UntrustworthyData<>(type.cast(payload));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public class Node {
        private final KeyPair keys = Crypto.generateKeyPair();
        public final Party party;
        public final List<SignedTransaction> vault = new ArrayList<>();

        Node(String name) {
            party = new Party(new CordaX500Name(name, "London", "GB"), keys.getPublic());
            nodes.add(this);
        }

        // The flow's state machine, which is also its service hub
        void run(FlowLogic<?> flow) throws FlowException {
            var id = new StateMachineRunId(UUID.randomUUID());
            flow.setStateMachine((FlowStateMachine<?>) proxy((proxy, method, args) -> switch (method.getName()) {
                case "getId" -> id;
                case "getOurIdentity" -> party;
                case "getLogger" -> LoggerFactory.getLogger(flow.getClass());
                case "getServiceHub" -> proxy;
                case "getTelemetryService" -> new TelemetryServiceImpl();
                case "signInitialTransaction" -> signInitialTransaction((TransactionBuilder) args[0]);
                case "initiateFlow" -> initiateFlow((Party) args[0]);
                case "subFlow" -> subFlow(args[1]);
                default -> throw new UnsupportedOperationException(method.getName());
            }, FlowStateMachine.class, ServiceHub.class));
            flow.call();
        }

        TransactionSignature sign(SecureHash txId) throws Exception {
            return Crypto.doSign(keys, new SignableData(txId, new SignatureMetadata(4, Crypto.DEFAULT_SIGNATURE_SCHEME.getSchemeNumberID())));
        }

        SignedTransaction signInitialTransaction(TransactionBuilder builder) throws Exception {
            var wtx = new WireTransaction(builder.inputStates(), builder.attachments(), (List) builder.outputStates(), builder.commands(), builder.getNotary(), null);
            return new SignedTransaction(wtx, List.of(sign(wtx.getId())));
        }

        // Starts the counterparty's PelbeRixResponder on its own thread
        FlowSession initiateFlow(Party counterparty) {
            Node peer = nodes.stream().filter(node -> node.party.equals(counterparty)).findFirst().get();
            Session ours = new Session(counterparty);
            ours.other = new Session(party);
            ours.other.other = ours;
            Thread thread = new Thread(() -> {
                try {
                    peer.run(new PelbeRixResponder(ours.other));
                } catch (Throwable e) {
                    ours.received.add(e);
                }
            });
            thread.setDaemon(true);
            threads.add(thread);
            thread.start();
            return ours;
        }

        // The node's part of corda-core's signing and finality flows, which need services this lacks
        Object subFlow(Object subFlow) throws Throwable {
            if (subFlow instanceof CollectSignaturesFlow flow) {
                SignedTransaction stx = flow.getPartiallySignedTx();
                // Each returned signature is added unchecked, whereas Corda's
                // CollectSignaturesFlow verifies the collected signatures.
                for (FlowSession session : flow.getSessionsToCollectFrom())
                    stx = stx.withAdditionalSignature(session.sendAndReceive(TransactionSignature.class, stx).unwrap(sig -> sig));
                return stx;
            }
            if (subFlow instanceof SignTransactionFlow flow) {
                SignedTransaction stx = flow.getOtherSideSession().receive(SignedTransaction.class).unwrap(tx -> tx);
                // Only checkTransaction runs here, whereas Corda's SignTransactionFlow first
                // checks the existing signatures and verifies the transaction against its
                // contracts.
                MethodHandles.privateLookupIn(SignTransactionFlow.class, MethodHandles.lookup()).findVirtual(SignTransactionFlow.class,
                        "checkTransaction", MethodType.methodType(void.class, SignedTransaction.class)).invoke(flow, stx);
                flow.getOtherSideSession().send(sign(stx.getId()));
                return stx;
            }
            if (subFlow instanceof FinalityFlow flow) {
                // The notary just signs, with no contract verification and no double-spend check,
                // unlike notarisation in Corda's FinalityFlow.
                SignedTransaction stx = flow.getTransaction().withAdditionalSignature(notary.sign(flow.getTransaction().getId()));
                stx.verifyRequiredSignatures();
                vault.add(stx);
                for (FlowSession session : (Collection<FlowSession>) field(flow, "sessions")) session.send(stx);
                return stx;
            }
            // Any other subflow is treated as the receiving side of finality, and only the
            // transaction id is compared before recording, with no signature or contract
            // verification as Corda's ReceiveFinalityFlow performs.
            SignedTransaction stx = ((FlowSession) field(subFlow, "otherSideSession")).receive(SignedTransaction.class).unwrap(tx -> tx);
            if (!stx.getId().equals(field(subFlow, "expectedTxId"))) throw new FlowException("Not the transaction that was signed");
            vault.add(stx);
            return stx;
        }
    }

    public static void main(String[] args) throws Exception {
        var network = new StandInNetwork();
        var flow = network.start(args[0], List.of(args).subList(1, args.length));
        System.out.println(flow.getProgressTracker().getCurrentStep().getLabel());
        for (Node node : network.nodes)
            for (SignedTransaction stx : node.vault)
                System.out.println(node.party + ": " + stx.getId() + " " + stx.getTx().getOutputStates().get(0).getParticipants());
    }
}
