/*
 * Holds the fragment or activity a context menu is built for. It exposes subjects that subclasses
 * publish on when the selected item changes or is removed.
 */
package com.lanmerix.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import rx.subjects.PublishSubject;

public abstract class PopupMenuBuilder<T> {

	Fragment _fragment;
	Activity _activity;
	
	public PublishSubject onItemChanged;
	public PublishSubject<T> onItemRemoved;
	
	public PopupMenuBuilder(Fragment fragment){
		_fragment = fragment;
	}
	
	/**
	 * Each call replaces both subjects, so observers must subscribe after this runs to get events
	 * for the new menu.
	 */
	public void onCreateContextMenu(View view, final T selectedItem) {	
		onItemChanged = PublishSubject.create();
		onItemRemoved = PublishSubject.create();
	}
	
	protected Activity getActivity(){
		if (_activity != null)
			return _activity;
		else if (_fragment != null)
			return _fragment.getActivity();
		else
			return null;
	}

}
