package de.evlator.engine.document;

/**
 * Bit flags that can be combined. BOTH is the OR of HORIZONAL and VERTICAL, so has(BOTH) and
 * has(X) on BOTH test true for either single direction.
 */
public enum Direction {
	/**
	 * Horizontal direction.
	 */
	HORIZONAL(0x01), 
	/**
	 * Vertical direction.
	 */
	VERTICAL(0x02),
	/**
	 * both directions.
	 */
	BOTH(HORIZONAL.flag | VERTICAL.flag);
	
	public final int flag;
	
	private Direction(final int flag) {
		this.flag = flag;
	}
	
	/**
	 * Verifiziert ob diese {@link Direction} ggf. {@link Direction#BOTH} {@link Direction} enthält.
	 * 
	 * @param direction
	 * 
	 * @return true wenn direction enthalten ist oder beide.
	 */
	public boolean has(final Direction direction) {
		// Any shared bit counts, so HORIZONAL.has(BOTH) is true. A null direction is always false.
		return direction != null && (direction.flag & flag) != 0;
	}
	
	/**
	 * Same bit test as has(). A null direction picks ifNotContains.
	 */
	public <T> T select(final Direction direction, final T ifContains, final T ifNotContains) {
		return direction != null && (direction.flag & flag) != 0 ? ifContains : ifNotContains;
	}
}
