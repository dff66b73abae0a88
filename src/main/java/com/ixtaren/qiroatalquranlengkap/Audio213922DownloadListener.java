package com.ixtaren.qiroatalquranlengkap;

/**
 * Relays download outcomes from a remote info task back to the owning screen for one audio item.
 */
final class Audio213922DownloadListener implements MediaResolver.ResolveCallback
{
    final Audio213922 outer;
    final AudioItem item;

    Audio213922DownloadListener(Audio213922 audio, AudioItem item1)
    {
        outer = audio;
        item = item1;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message; other error codes are ignored here.
        if(i == -3 || i == -1)
            outer.lastBadUri = s;
    }

    @Override
    public final void onResolved(ResolvedTrack downloadresult)
    {
        outer.loadTrackInfo(item, downloadresult);
    }
}
