/*
 * Relays start, end and no-ad events to one registered listener; setListener must come first, as a
 * null listener, initially or after removeListener, throws NullPointerException.
 */
package com.jalrenor.goodad;

public class GoodAdEventNotify {
    private GoodAdListener goodAdListener;

    public void startMovieAd(){
        goodAdListener.onPlayGoodAdMovie();
    }

    public void endMovieAd(){
        goodAdListener.onEndedGoodAdMovie();
    }

    public void returnNoAd(){
        goodAdListener.onReturnNoAd();
    }

    public void setListener(GoodAdListener goodAdListener){
        this.goodAdListener = goodAdListener;
    }

    public void removeListener(){
        this.goodAdListener = null;
    }
}
