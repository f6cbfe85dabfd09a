package be.belvino.translate;

import be.belvino.atoms.Params;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Un sous-module du module de traduction
 */
abstract class SubModule {
	/**
	 * Les paramètres généraux
	 */
	final Params params;
	
	/**
	 * Le module de traduction
	 */
	final ModuleTranslator module;
	
	/**
	 * Les données utilisateurs de ce sous-module
	 */
	private final Map<String, Object> parameters;
	
	/**
	 * Without a module there is no parameter map, so getParameter and setParameter must not be
	 * called on such an instance.
	 */
	SubModule(ModuleTranslator module) {
		if(module == null) {
			params = null;
			this.module = null;
			this.parameters = null;
		} else {
			params = module.params;
			this.module = module;
			// The map is keyed by the runtime class, so every instance of one subclass shares it,
			// and its values survive recreation of the submodule.
			Map<String, Object> params = module.submodulesParameters.get(getClass());
			if(params == null) {
				params = new HashMap<String, Object>();
				module.submodulesParameters.put(getClass(), params);
			}
			this.parameters = params;
		}
	}
	
	/**
	 * Obtient une donnée utilisateur
	 * 
	 * @param name
	 * 		Le nom de la donnée utilisateur
	 * 
	 * @return
	 * 		La valeur associée ou <code>null</code> si aucun
	 * 		objet n'est associé
	 */
	Object getParameter(String name) {
		return parameters.get(name);
	}
	
	/**
	 * Obtient une donnée utilisateur
	 * 
	 * @param name
	 * 		Le nom de la donnée utilisateur
	 * @param def
	 * 		La valeur de défaut (non nulle)
	 * 
	 * @return
	 * 		L'objet attendu (non nul) ou la valeur donnée si aucune autre n'est déjà
	 * 		associé ou n'est d'un type correct
	 */
	@SuppressWarnings("unchecked")
	<O> O getParameter(String name, O def) {
		if(def == null) {
			throw new NullPointerException("def may not be null");
		}
		Object obj = parameters.get(name);
		if(obj == null) {
			return def;
		}
		// The expected type is the runtime class of def. A value of another type is ignored: with
		// def 5 and a stored "x", 5 is returned. Subclasses of that type are accepted.
		Class<O> cl = (Class<O>) def.getClass();
		if(cl.isAssignableFrom(obj.getClass())) {
			return cl.cast(obj);
		} else {
			return def;
		}
	}
	
	/**
	 * Assigne une donnée utilisateur
	 * 
	 * @param name
	 * 		Le nom de la donnée utilisateur
	 * @param obj
	 * 		L'objet à associer
	 */
	void setParameter(String name, Object obj) {
		parameters.put(name, obj);
	}
	
	/**
	 * Obtient le composant à afficher à droite
	 * 
	 * @return
	 * 		Le composant à droite du séparateur
	 */
	abstract JComponent getRightComponent();
	
	/**
	 * Assigne le document de recherche
	 * 
	 * @param document
	 * 		Vrai s'il est possible de sélectionner le texte à rechercher
	 * 		depuis ce module
	 */
	void setSearchDocument(boolean document) {
	}
	
	/**
	 * Obtient le composant permettant de rechercher des documents
	 * 
	 * @return
	 * 		Le composant permettant de rechercher des documents
	 */
	JComponent getSearchComponentDocument() {
		return null;
	}
	
	/**
	 * Exécute une commande
	 * 
	 * @param command
	 * 		Le nom de la commande à exécuter
	 * 
	 * @return
	 * 		Le résultat de la commande, faux par défaut
	 * 
	 * @throws Exception
	 * 		Soulevé en cas d'erreur
	 */
	boolean executeCommand(String command) throws Exception {
		return false;
	}
}
