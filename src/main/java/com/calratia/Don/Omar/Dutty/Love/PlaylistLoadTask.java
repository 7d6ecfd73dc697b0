package com.calratia.Don.Omar.Dutty.Love;

/**
 * A playlist load running for a screen; the screens only keep and drop the reference.
 */
public class PlaylistLoadTask {
}
