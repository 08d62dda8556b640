package com.daldaro;

/**
 * Callback for reading track metadata
 */
final class Audio103782$16 implements TagReader.Listener {
    final Audio103782 owner;
	final AudioItem item;

	Audio103782$16(Audio103782 audio103782, AudioItem audioitem) {
		owner = audio103782;
		item = audioitem;
	}

	@Override
	public final void onTagInfo(TagInfo taginfo) {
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
