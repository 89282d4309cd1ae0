/*
 * Stand-in for the WebView support library's boundary interface of the provider's statics, which no
 * registry here serves. The app only wraps handlers as this type and calls none of its methods.
 */
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
}
