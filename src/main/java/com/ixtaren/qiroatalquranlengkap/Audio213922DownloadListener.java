/*
 * Handles the result of resolving an item's media. A resolved track goes, with the item, to the
 * activity's loadTrackInfo. On a failure, the error callback may record the failing URI on the
 * activity.
 */
package com.ixtaren.qiroatalquranlengkap;

final class Audio213922DownloadListener implements MediaResolver.ResolveCallback
{
    final Audio213922 outer;
    final AudioItem item;

    Audio213922DownloadListener(Audio213922 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onError(String failedUri, int code)
    {
        // Only these codes keep the URI; other error codes are ignored here.
        if(code == MediaResolver.ERROR_NOT_STATUS_PAGE || code == MediaResolver.ERROR_UNREACHABLE)
            outer.lastBadUri = failedUri;
    }

    @Override
    public final void onResolved(ResolvedTrack result)
    {
        // Passing the stored item ties the loaded info to the item that started this resolve.
        outer.loadTrackInfo(item, result);
    }
}
