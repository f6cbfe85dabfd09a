package be.belvino.remote;

import java.io.IOException;

// Resolves each call with its own client.send instead of a single batched request
class CompatibilityMultipleSendIterator<R> extends MultipleSendIterator<R> {

    private final Client client;

    CompatibilityMultipleSendIterator(MethodCall<R>[] methods, Client client) {
        super(methods, null);
        this.client = client;
    }

    Object getResult(MethodCall<R> methodCall) throws Exception {
        return client.send(methodCall.methodName, methodCall.parameters);
    }

    public void close() throws IOException {
    }
}
