/*
 * Marks the root view of an embedded dialog, so focus can find the top-most one.
 */
package com.callalin.platform.ui.common.embedded

internal interface NUIEmbeddedRoot
