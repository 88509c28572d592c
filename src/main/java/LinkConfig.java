/**
 * Addresses that the title's link states open. None is set, so those states only return to the
 * menu.
 */
public final class LinkConfig {
	public static String mainUrl;
	public static String moreUrl;
}
