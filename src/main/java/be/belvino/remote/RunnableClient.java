package be.belvino.remote;

/** Un runnable proposant en plus une méthode qui peut propager une Exception. */
public interface RunnableClient {
	public void runClient() throws Exception;
}
