/*
 * An empty public class with no fields or methods.
 */
package cn.alnoro.sdk.api.util;

public class WXConfigUtil {
}
