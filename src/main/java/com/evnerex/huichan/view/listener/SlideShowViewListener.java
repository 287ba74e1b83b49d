package com.evnerex.huichan.view.listener;

/**
 * Told which page of a SlideShowView was tapped.
 */
public interface SlideShowViewListener {
	void onClick(int position);
}
