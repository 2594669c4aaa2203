public class SymbianShop extends SymbianRevive {
	/**
	 * Overrides firstJob so this subclass returns "shop".
	 */
	protected String firstJob() {
		return "shop";
	}
}
