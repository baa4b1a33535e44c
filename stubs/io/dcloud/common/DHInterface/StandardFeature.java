/*
 * Stand-in for the host runtime's StandardFeature: a JS feature whose methods the host calls by
 * name with (IWebview, JSONArray).
 */
package io.dcloud.common.DHInterface;

public class StandardFeature extends BaseFeature {
}
