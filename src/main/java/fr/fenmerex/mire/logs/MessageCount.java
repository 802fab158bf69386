/*
 * Holds three counts for one message severity: the last 5 minutes, the last 30 minutes and the
 * current day, set by setters or by the constructor.
 */
package fr.fenmerex.mire.logs;

public class MessageCount {

	/** Valeur sur 5 minutes */
	private int period1;

	/** Valeur sur 30 minutes */
	private int period2;

	/** Chiffre de l'erreur sur la journee */
	private int today;

	public MessageCount() {
		// Vide
	}

	/**
	 * Arguments follow the order 5-minute, 30-minute, day.
	 */
	public MessageCount(int period1, int period2, int today) {
		super();
		this.period1 = period1;
		this.period2 = period2;
		this.today = today;
	}

	public void setToday(int today) {
		this.today = today;
	}

	public int getToday() {
		return today;
	}

	public void setPeriod1(int period1) {
		this.period1 = period1;
	}

	public int getPeriod1() {
		return period1;
	}

	public void setPeriod2(int period2) {
		this.period2 = period2;
	}

	public int getPeriod2() {
		return period2;
	}

}
