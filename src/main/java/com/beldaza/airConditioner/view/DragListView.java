package com.beldaza.airConditioner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place while FLAG is true. Otherwise it is a
 * plain ListView.
 */
public class DragListView extends ListView {

	public static boolean FLAG = false;

	private int dragPosition = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!FLAG) {
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			dragPosition = position;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Released over another row: the pressed row takes that row's place.
			if (dragPosition != INVALID_POSITION && position != INVALID_POSITION
					&& position != dragPosition) {
				((DragListAdapter) getAdapter()).move(dragPosition, position);
			}
			dragPosition = INVALID_POSITION;
		}
		return true;
	}
}
