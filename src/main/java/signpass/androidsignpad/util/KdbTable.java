/*
 * Column-major table: _masterTable holds one Vector per column, in the same order as _colNames,
 * and a row index picks one element from every column. Rows are appended across the columns with
 * addRow and read back with getRow or get. fromKxTable and toKxTable convert to and from
 * KXIpc.Flip, boxing primitive int and float arrays into vectors on the way in.
 */
package signpass.androidsignpad.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

public class KdbTable implements Serializable {

    protected Vector<Vector<Object>> _masterTable = new Vector<Vector<Object>>();
    protected String[] _colNames;

    public KdbTable(Vector<Vector<Object>> from_, String[] colNames_){

        this._masterTable = from_;
        this._colNames = colNames_;
    }

    public KdbTable(String[] colNames_){
        this._colNames = colNames_;
        for (String colName_ : colNames_ ) {
            _masterTable.add(new Vector<Object>());
        }
    }

    /**
     * Row count is read from the first column; a table with no columns reports 0 rows.
     */
    public int size(){
        return !_masterTable.isEmpty()? _masterTable.get(0).size() : 0;
    }

    public Vector<Vector<Object>> getTable(){
        return _masterTable;
    }

    public String[] getCols(){
        return _colNames;
    }

    /**
     * Linear scan that returns the first matching index; with columns {a, b} and name c the loop
     * ends with x at 2, equal to the length, so -1 is returned.
     */
    public int getColIndex(String name_){
        int x;
        for(x=0;x<_colNames.length;x++){
            if(_colNames[x].equals(name_)){
                break;
            }
        }
        if(x==_colNames.length){
            return -1;
        }
        return x;
    }

    public Vector<Object> getCol(String name_){
        int indx = getColIndex(name_);
        return indx != -1 ? getCol(indx): null;
    }

    public Vector<Object> getCol(int idx_){
        return _masterTable.get(idx_);
    }

    public void set(int rowIdx, int colIdx, Object data){
        _masterTable.get(colIdx).set(rowIdx, data);
    }

    /**
     * Entry i goes to column i, so the row needs one entry per column; a longer row throws when it
     * runs past the last column.
     */
    public void addRow(Object[] row){
        for (int i = 0; i < row.length; i++) {
            _masterTable.get(i).add(row[i]);
        }
    }

    public Object[] getRow(int rowIdx){
        Vector<Object> v = new Vector<Object>();
        for (Vector<Object> col : _masterTable ) {
            v.add(col.get(rowIdx));
        }
        return v.toArray();
    }

    public Object get(int rowIdx,int colIdx){
        return _masterTable.get(colIdx).get(rowIdx);
    }

    public static KdbTable fromKxTable(KXIpc.Flip data){
        KdbTable tbl = new KdbTable(data.x);
        // The constructor added one empty vector per name, so they are cleared and the loop adds
        // the real columns in data.y order.
        tbl._masterTable.clear();
        for (Object col : data.y) {
            Vector<Object> vCol;
            if(col instanceof int[]){
                vCol = new Vector<Object>();
                for (int i : (int[])col) {
                    vCol.add(i);
                }
            } else if(col instanceof float[]) {
                vCol = new Vector<Object>();
                for (float i : (float[])col) {
                    vCol.add(i);
                }
            } else {
                // Any other column is treated as an Object array.
                vCol = new Vector<Object>(Arrays.asList((Object[])col));
            }
            tbl._masterTable.add(vCol);
        }
        return  tbl;
    }

    /**
     * Copies each column vector and the name array, so adding to or setting cells in the clone
     * leaves this table's structure unchanged; the cell objects themselves are shared.
     */
    @Override
    public KdbTable clone(){
        Vector<Vector<Object>> newMast = new Vector<Vector<Object>>();
        for (Vector<Object> col : _masterTable) {
            newMast.add(new Vector<Object>(col));
        }
        return new KdbTable(newMast, _colNames.clone());
    }

    public KXIpc.Flip toKxTable(){
        Vector<Object[]> v = new Vector<Object[]>();
        for (Vector<Object> col : _masterTable  ) {
            v.add(col.toArray());
        }
        KXIpc.Dict d =  new KXIpc.Dict(_colNames, v.toArray());
        return new KXIpc.Flip(d);
    }
}
