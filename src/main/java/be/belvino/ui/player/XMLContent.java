package be.belvino.ui.player;

import org.jdom.Element;

/**
 * Components that load from and save to a JDOM element.
 */
public interface XMLContent
{
	/* chargement via xml */
	public void loadXML(Element e);
	
	/* sauvegarde via xml */
	public void saveXML(Element e);
	public void saveXML(Element e, boolean whenCanceled);
}
