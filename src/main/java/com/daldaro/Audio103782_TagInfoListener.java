/*
 * Receives the tag reader's results for one AudioItem on behalf of Audio103782. Tag info goes to
 * showTrackInfo together with the item this listener was built with.
 */
package com.daldaro;

/**
 * Callback for reading track metadata
 */
final class Audio103782_TagInfoListener implements TagReader.Listener {
    final Audio103782 owner;
	final AudioItem item;

	Audio103782_TagInfoListener(Audio103782 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagInfo(TagInfo taginfo) {
        // The item is fixed when the listener is built, so one listener serves one request.
        owner.showTrackInfo(item, taginfo);
	}

	@Override
	public final void onResponse(String requestUrl, int responseCode) {
        // Only response codes -3 and -1 keep the request URL in lastMetadataHtml; every other code
        // is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastMetadataHtml = requestUrl;
                break;
        }
	}
}
