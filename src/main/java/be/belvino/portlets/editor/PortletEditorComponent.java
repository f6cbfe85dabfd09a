/*
 * Hosts one root Wrapper built from a JDOM document and lays it out again whenever the width of
 * the enclosing scroll pane viewport changes. Layout is deferred: touch queues run on the Swing
 * event queue, and run lays the wrapper out for the viewport width minus the vertical scroll bar,
 * then updates the preferred size so the scroll pane can scroll. The component also caches the
 * portlet category and portlet class list fetched through params.clientXML, maps portlet class
 * identifiers to display names, and passes editable changes down the wrapper tree through
 * changeState.
 */
package be.belvino.portlets.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Serves both as the ChangeListener whose events ask for a soft relayout and as the Runnable that
 * touch queues.
 */
final class PortletEditorComponent extends JComponent implements ChangeListener, Runnable {
	final Params params;

	private final Wrapper wrapper;

	final String documentType;

	/**
	 * -1 means not fetched yet; a failed fetch leaves it at -1, so the next call tries again.
	 */
	private int portletCategory = -1;

	/**
	 * Null until fetched; a failed fetch leaves it null, so callers can receive null and the next
	 * call tries again.
	 */
	private String[] portletClasses;

	PortletEditorComponent(Document document, Params params) throws Exception {
		this.params = params;
		documentType = document.getRootElement().getName();

		// The wrapper gets this editor, so nested wrappers can reach params, isEditable and touch.
		wrapper = new Wrapper(this, document);

		add(wrapper);
		setPreferredSize(new Dimension(480, 360));
		// Forces the first layout pass, which keeps retrying until the component sits inside a
		// viewport.
		touch(true);
	}

	private boolean editable = true;

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		// Skips the walk over the wrapper tree when the flag does not change.
		if (this.editable == editable) {
			return;
		}
		this.editable = editable;
		wrapper.changeState();
	}

	Element save() throws Exception {
		return wrapper.save();
	}

	int getPortletCategory() {
		if (portletCategory < 0) {
			try {
				portletCategory = params.clientXML.getCategoryForAlias("PORTLETS");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return portletCategory;
	}

	String[] getPortletClasses() {
		if (portletClasses == null) {
			try {
				portletClasses = params.clientXML.getPortletsList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return portletClasses;
	}

	/**
	 * Matches exact identifiers carrying the "portlet-" prefix; any other value falls back to the
	 * text after the last dot, so "portlet-a.b.Foo" gives "Foo" and a value without a dot is
	 * returned whole. class_ must be non-null because the fallback calls substring on it.
	 */
	String getPortletName(final String class_) {
		if ("portlet-be.belvino.portlets.calendrier.CategoryCalendrier".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Contenu d'une catégorie filtré par un calendrier");
		} else if ("portlet-be.belvino.portlets.calendrier.DisplayDate".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Afficher la date du calendrier");
		} else if ("portlet-be.belvino.portlets.calendrier.SearchCalendrier".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche filtrée par un calendrier");
		} else if ("portlet-be.belvino.portlets.CategoryContent".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Contenu d'une catégorie");
		} else if ("portlet-be.belvino.portlets.ConditionnalRedirect".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Redirection conditionnelle");
		} else if ("portlet-be.belvino.portlets.DocumentDisplayer".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Mise en forme d'un document");
		} else if ("portlet-be.belvino.portlets.DocumentsList".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Mise en forme d'une liste de documents");
		} else if ("portlet-be.belvino.portlets.form.Confirmation".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Confirmation d'enregistrement");
		} else if ("portlet-be.belvino.portlets.form.HtmlForm".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Formulaire HTML");
		} else if ("portlet-be.belvino.portlets.form.MultiHtmlForm".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Formulaires HTML multiples");
		} else if ("portlet-be.belvino.portlets.form.SwingForm".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Formulaire swing");
		} else if ("portlet-be.belvino.portlets.HtmlContent".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Contenu HTML");
		} else if ("portlet-be.belvino.portlets.LastSeen".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Dernières pages vues");
		} else if ("portlet-be.belvino.portlets.Login".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Login");
		} else if ("portlet-be.belvino.portlets.NavigationPath".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Chemin de navigation");
		} else if ("portlet-be.belvino.portlets.panier.DocumentsList".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Liste de documents avec gestion du panier");
		} else if ("portlet-be.belvino.portlets.panier.ListPanier".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Liste des documents du panier");
		} else if ("portlet-be.belvino.portlets.panier.QuickDisplay".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Aperçu du panier");
		} else if ("portlet-be.belvino.portlets.panier.SimpleAdd".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Ajout au panier");
		} else if ("portlet-be.belvino.portlets.Poll".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Sondage");
		} else if ("portlet-be.belvino.portlets.Redirect".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Redirection");
		} else if ("portlet-be.belvino.portlets.search.AutoExpertSearch".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche expert automatique");
		} else if ("portlet-be.belvino.portlets.search.AutoSQLSearch".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche SQL automatique");
		} else if ("portlet-be.belvino.portlets.search.DocumentLinks".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Liens de ou vers un document");
		} else if ("portlet-be.belvino.portlets.search.ExpertSearch".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche expert");
		} else if ("portlet-be.belvino.portlets.search.FormSQLSearch".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche SQL");
		} else if ("portlet-be.belvino.portlets.search.SimpleSearch".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Recherche fulltext simple");
		} else if ("portlet-be.belvino.portlets.SQLLogin".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Login SQL");
		} else if ("portlet-be.belvino.portlets.TagCloud".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Nuage de tags");
		} else if ("portlet-be.belvino.workflow.generator.WorkflowPortlet".equals(class_)) {
			return I18n.AToms.trc("nom de portlet", "Exécution du workflow");
		} else {
			return class_.substring(class_.lastIndexOf('.') + 1);
		}
	}

	/**
	 * Viewport width used for the last layout; -1 means a layout is pending, and because run
	 * raises the width to at least 80 a finished layout never leaves -1 here.
	 */
	private int max;

	@Override
	public final void run() {
		// Covers a run that starts before the wrapper field is assigned; when called off the event
		// thread it queues itself to try again.
		if (wrapper == null) {
			if (!SwingUtilities.isEventDispatchThread()) {
				touch(true);
			}
			return;
		}
		// The parent must be a JViewport; until the component is added, run queues itself again
		// with a forced touch.
		final JViewport viewport = (JViewport) getParent();
		if (viewport == null) {
			touch(true);
			return;
		}
		// Width is raised to at least 80, e.g. a viewport 50 wide is laid out as 80.
		final int max = Math.max(viewport.getSize().width, 80);
		// The same width as last time means the current layout still fits.
		if (this.max == max) {
			return;
		}
		this.max = max;
		final JScrollPane pScroll = (JScrollPane) viewport.getParent();
		// Leaves room for the vertical scroll bar, e.g. a 600 wide viewport with a 15 wide bar
		// lays out at 585.
		final Dimension d = wrapper.layout(max - pScroll.getVerticalScrollBar().getWidth());
		wrapper.setBounds(0, 0, d.width, d.height);
		// The preferred size sets the scrollable extent; revalidate makes the scroll pane read it
		// again.
		setPreferredSize(d);
		revalidate();
	}

	/**
	 * internal revalidate
	 */
	void touch(final boolean force) {
		// A soft touch queues a run only when no run is pending (max is not -1), so several soft
		// touches before the queued run lead to one layout; force always queues one.
		if (force || max != -1) {
			max = -1;
			SwingUtilities.invokeLater(this);
		}
	}

	@Override
	public void stateChanged(final ChangeEvent event) {
		// Any change event from a source this listens to asks for a soft relayout.
		touch(false);
	}
}
