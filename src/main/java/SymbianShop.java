/**
 * Subclass of SymbianRevive whose only override makes firstJob return "shop".
 */
public class SymbianShop extends SymbianRevive {
	protected String firstJob() {
		return "shop";
	}
}
