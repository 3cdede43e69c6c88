/*
 * The request options type GlideRequests keeps as its defaults.
 */
package com.talnebex.tournament;

import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions {
}
