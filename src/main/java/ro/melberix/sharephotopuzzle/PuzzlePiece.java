package ro.melberix.sharephotopuzzle;

import android.graphics.Rect;

/**
 * One cell of the puzzle: the rectangle of the playing image it was cut from, and the id of the
 * cell it belongs in.
 */
public class PuzzlePiece {
	private Rect mSource;
	private int mId;

	public PuzzlePiece(Rect source, int id) {
		mSource = source;
		mId = id;
	}

	public Rect getSource() {
		return mSource;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
}
