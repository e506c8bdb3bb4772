package com.elreza.trainsounds;

/**
 * Callback for an item load on behalf of the owner activity.
 */
final class Audioplayer_1601509805_aa373725bd$15 implements ItemLoader.Callback {
	final Audioplayer_1601509805_aa373725bd owner;
	final AudioItem item;

	Audioplayer_1601509805_aa373725bd$15(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemReady(ItemResult result) {
		Audioplayer_1601509805_aa373725bd.access$2700(this.owner, this.item, result);
	}

	@Override
	public final void onItemError(String message, int errorCode) {
		// Only codes -3 and -1 store the message. Any other error leaves errorMessage unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.errorMessage = message;
		}
	}
}
