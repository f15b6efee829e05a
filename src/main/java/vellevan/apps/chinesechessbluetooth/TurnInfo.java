/*
 * Holds one move as start and end board coordinates, and copy duplicates another move, either as
 * it is or reversed.
 */
package vellevan.apps.chinesechessbluetooth;

public class TurnInfo {
	public int startRow;
	public int startCol;
	public int endRow;
	public int endCol;
	
	public TurnInfo(int sr, int sc, int er, int ec) {
		startRow = sr;
		startCol = sc;
		endRow = er;
		endCol = ec;
	}
	
	public TurnInfo() {
	}
	
	/**
	 * With swap true the two ends trade places; for example, copying (1,2)→(3,4) gives
	 * (3,4)→(1,2).
	 */
	public void copy(TurnInfo turn, boolean swap) {
		if (swap == true) {
			startRow = turn.endRow;
			startCol = turn.endCol;
			endRow = turn.startRow;
			endCol = turn.startCol;
		} else {
			startRow = turn.startRow;
			startCol = turn.startCol;
			endRow = turn.endRow;
			endCol = turn.endCol;
		}
	}
}
