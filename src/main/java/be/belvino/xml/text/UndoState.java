/*
 * Holds one undo snapshot: the saved element, caret position and caret mark. Two states are equal
 * when both caret values match and JDomHelper.equals judges the elements equal.
 */
package be.belvino.xml.text;

import be.belvino.util.JDomHelper;

import org.jdom.Element;

final class UndoState
{
	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof UndoState))
			return false;
		final UndoState s = (UndoState) o;
		return caretPos == s.caretPos && caretMark == s.caretMark && JDomHelper.equals(element, s.element);
	}

	final Element element;
	final int caretPos;
	final int caretMark;

	UndoState(final Element element, final int caretPos, final int caretMark)
	{
		this.element = element;
		this.caretPos = caretPos;
		this.caretMark = caretMark;
	}
}
