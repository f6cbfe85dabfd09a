package be.belvino.util.swing;

import java.text.NumberFormat;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Un spinner avec valeurs double-sens.
 * Ce spinner affiche une valeur comprise entre 0 et max.
 * Si l'utilisateur dépasse le seuil max, l'autre spinner du dessus est incrémenté de 1, et vice versa.
 * Le dernier spinner bloque la valeur.
 */
public final class RotatingSpinner extends JSpinner {
	/**
	 * value stays within 0..max. With over as the higher-order spinner, a chain counts like digits
	 * in base max+1; under is only stored.
	 */
	int max;
	int value;
	RotatingSpinner under, over;
	Model model;

	/**
	 * Crée un nouveau spinner.
	 * @param max la valeur maximale.
	 * @param value la valeur initiale.
	 */
	public RotatingSpinner(int max, int value) {
		this.max = max;
		// The initial value is clamped to 0..max.
		this.value = Math.min(max, Math.max(0, value));
		model = new Model();
		setModel(model);
	}

 	/**
	 * Définit le spinner au dessus.
	 */
	public void setOverLink(RotatingSpinner over) {
		this.over = over;
	}

 	/**
	 * Définit le spinner en dessous.
	 */
	public void setUnderLink(RotatingSpinner under) {
		this.under = under;
	}

	/**
	 * Crée l'éditeur du spinner.
	 */
	protected JComponent createEditor(SpinnerModel model) {
		DefaultEditor de = new DefaultEditor(this);
		JFormattedTextField dftf = de.getTextField();
		dftf.setEditable(true);
		// Field width follows the digits of max, e.g. max 59 gives 2 columns.
		int len = String.valueOf(max).length();
		NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		dftf.setFormatterFactory(new DefaultFormatterFactory(formatter));
		dftf.setHorizontalAlignment(SwingConstants.RIGHT);
		dftf.setColumns(len);
		return de;
	}

	/*======================================================================
	 * Particularités arithmétiques.
	 *======================================================================*/
	/**
	 * Renvoie la somme de tous les spinners.
	 * @return spinner * (max+1) + value.
	 */
	public int getSum() {
		// E.g. max 59, over showing 2, this showing 30: 2 * 60 + 30 = 150.
		if (over == null) return value;
		else return value + (over.getSum() * (max + 1));
	}

	/**
	 * Répartit une valeur sur tous les spinners.
	 * @param sum la valeur.
	 */
	public void setSum(int sum) {
		// E.g. 150 with max 59: this gets 150 % 60 = 30, over gets 150 / 60 = 2. The top spinner's
		// share is clamped to its max by setValue.
		int diff = max + 1;
		setValue(new Integer(sum % diff));
		if (over != null) over.setSum(sum / diff);
	}

	/*======================================================================
	 * Modèle à 2 sens.
	 *======================================================================*/
	class Model extends AbstractSpinnerModel {
		public Object getValue() {
			return new Integer(value);
		}

		public void setValue(Object value) {
			// Out-of-range values are clamped; an unchanged value fires no event.
			int c = Math.min(max, Math.max(0, ((Number) value).intValue()));
			if (c == RotatingSpinner.this.value) return;
			RotatingSpinner.this.value = c;
			fireStateChanged();
		}

		public Object getNextValue() {
			value++;
			// Carry: past max, over is asked to step up. If there is no over or it cannot step,
			// this stays at max and null tells JSpinner not to move; otherwise this wraps to 0.
			if (value > max) {
				value = max;
				if (over == null) return null;
				if (over.model.getNextValue() == null) return null;
				value = 0;
			}
			fireStateChanged();
			return getValue();
		}

		public Object getPreviousValue() {
			value--;
			// Borrow: below 0, over steps down and this wraps to max, or stays at 0 if over
			// cannot.
			if (value < 0) {
				value = 0;
				if (over == null) return null;
				if (over.model.getPreviousValue() == null) return null;
				value = max;
			}
			fireStateChanged();
			return getValue();
		}
	}
}
