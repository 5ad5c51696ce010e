/*
 * Wraps a server search in a Future, but does no work up front: each get runs Server.Search on the
 * calling thread.
 */
package com.lanmerix.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lib.player.MediaBase;

public class Searcher {
	
	public Future<MediaBase[]> searchServer(final String query, final int start, final int limit){
		return new Future<MediaBase[]>() {
			
			@Override
			public MediaBase[] get() throws InterruptedException, ExecutionException {
				return Server.Search(query, start, limit);
			}
			
			@Override
			public MediaBase[] get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
					TimeoutException {
				return Server.Search(query, start, limit);
			}
			
			@Override
			public boolean isDone() {
				return false;
			}
			
			@Override
			public boolean isCancelled() {
				return false;
			}
			
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}
		};
	}
}
