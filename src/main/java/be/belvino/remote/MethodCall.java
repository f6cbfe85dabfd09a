package be.belvino.remote;

import java.io.Serializable;

/**
 * Represente un appel de methode sur le serveur.
 */
public final class MethodCall<R> implements Serializable {
	private static final long serialVersionUID=2;

	public final String methodName;
	public final Object[] parameters;
	/**
	 * Continuer vers l'objet suivant en cas d'exception.
	 * Si false, une exception descend. Si true, l'exception est retournée par le MultipleSendIterator.
	 * @see be.belvino.remote.MultipleSendIterator
	 */
	public boolean continueOnError;

	public MethodCall(String methodName, Object... parameters) {
		this.methodName=methodName;
		this.parameters=parameters;
		this.continueOnError=false;
	}

	public MethodCall<R> setContinueOnError(boolean continueOnError) {
		this.continueOnError=continueOnError;
		return this;
	}
}
