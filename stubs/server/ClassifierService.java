/*
 * Part of the server stand-in (see StandInServer): the /servlet/Classifier endpoint, called by the
 * client's ClientClassifier. A classifier is named by the CLASSIFICATION meta of its top
 * categories; its categories are those tops and the categories below them. Its index, kept in the
 * store as a classifier-index element and rebuilt by reset, holds the words of each category's
 * documents; find scores a document against each category by the share of its words found there.
 */
package server;

import be.belvino.classifier.InterfaceClassifier.Result;
import be.belvino.util.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class ClassifierService extends Service {

	/** The names of the classifiers. */
	public String[] getClassifiers() {
		final Set<String> names = new TreeSet<String>();
		for (Element c : categories()) {
			final String name = Store.metas(c).get("CLASSIFICATION");
			if (name != null && name.length() > 0) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** The top categories of a classifier. */
	public List<Item> getCategories(String classifier) {
		final List<Item> tops = new ArrayList<Item>();
		for (Element c : categories()) {
			if (classifier.equals(Store.metas(c).get("CLASSIFICATION"))) {
				tops.add(new Item(Integer.parseInt(c.getAttributeValue("id")), c.getAttributeValue("name")));
			}
		}
		return tops;
	}

	/** The categories of the classifier that share words with the document, best first, at most max. */
	public List<Result> find(String classifier, int idd, int max) {
		final Element document = store.document(idd);
		if (document == null) {
			throw new IllegalArgumentException("no document " + idd);
		}
		final Set<String> words = words(document);
		final List<Result> results = new ArrayList<Result>();
		for (Object o : index(classifier).getChildren("category")) {
			final Element c = (Element) o;
			final Set<String> common = new HashSet<String>(Arrays.asList(c.getAttributeValue("words").split(" ")));
			common.retainAll(words);
			if (!common.isEmpty()) {
				results.add(new Result(Integer.parseInt(c.getAttributeValue("id")), c.getAttributeValue("name"), (float) common.size() / words.size(), 0));
			}
		}
		results.sort((a, b) -> Float.compare(b.score, a.score));
		final List<Result> best = new ArrayList<Result>();
		for (Result r : results.subList(0, Math.min(max, results.size()))) {
			best.add(new Result(r.idc, r.fullname, r.score, best.size()));
		}
		return best;
	}

	/** Indexes again the documents of a classifier's categories (the category id is not needed: all are). */
	public void reset(String classifier, int idc) {
		for (Element e : new ArrayList<Element>(store.list("classifier-index"))) {
			if (classifier.equals(e.getAttributeValue("name"))) {
				e.detach();
			}
		}
		final Element index = new Element("classifier-index").setAttribute("name", classifier);
		for (Item top : getCategories(classifier)) {
			final Element category = store.category(top.id);
			index(category, category.getAttributeValue("name"), index);
			for (Iterator<?> i = category.getDescendants(new ElementFilter("category")); i.hasNext();) {
				final Element c = (Element) i.next();
				String name = c.getAttributeValue("name");
				for (Element p = c.getParentElement(); p != category.getParentElement(); p = p.getParentElement()) {
					name = p.getAttributeValue("name") + "/" + name;
				}
				index(c, name, index);
			}
		}
		store.root.addContent(index);
	}

	/** The classifier's index, made when it has none. */
	private Element index(String classifier) {
		for (Element e : store.list("classifier-index")) {
			if (classifier.equals(e.getAttributeValue("name"))) {
				return e;
			}
		}
		reset(classifier, 0);
		return index(classifier);
	}

	/** Adds a category with the words of its documents to an index. */
	private void index(Element category, String name, Element index) {
		final Set<String> words = new TreeSet<String>();
		for (Element d : store.list("document")) {
			if (d.getAttribute("deleted") == null && store.categoriesOf(d).contains(Integer.valueOf(category.getAttributeValue("id")))) {
				words.addAll(words(d));
			}
		}
		index.addContent(new Element("category").setAttribute("id", category.getAttributeValue("id")).setAttribute("name", name).setAttribute("words", String.join(" ", words)));
	}

	/** The words of four letters or more of a document's name and last version, in lower case. */
	private Set<String> words(Element document) {
		final Element content = store.content(document, -1);
		final String text = document.getAttributeValue("name") + " " + (content == null ? "" : content.getValue());
		final Set<String> words = new HashSet<String>();
		for (String w : text.toLowerCase().split("[^\\p{L}]+")) {
			if (w.length() >= 4) {
				words.add(w);
			}
		}
		return words;
	}

	private List<Element> categories() {
		final List<Element> list = new ArrayList<Element>();
		for (Iterator<?> i = store.categories().getDescendants(new ElementFilter("category")); i.hasNext();) {
			list.add((Element) i.next());
		}
		return list;
	}
}
