/*
 * Computes logic-riddle clues from an image: for each row and each column, the lengths of its runs
 * of non-white pixels, plus a boolean mask of those pixels. Each query method computes its result
 * on first call and caches it in a field, so later calls return the same lists or array. The two
 * run scans share the continousFlag and currentCounter fields as scratch state, so they must not
 * run at the same time on one instance. Clue depths come from the cached lists via getHeight.
 */
package pl.privobex.converter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Converter {
	private BufferedImage image;
	/**
	 * One list per image row, indexed by y, holding that row's run lengths from left to right;
	 * horizontal holds one list per column, top to bottom.
	 */
	private ArrayList<ArrayList<MyInt>> veritical;
	private ArrayList<ArrayList<MyInt>> horizontal;
	private boolean[] solution;
	
	/**
	 * Scratch state for the run scans: whether the previous pixel was inside a run, and that run's
	 * counter. Both are reset at the start of every line, so runs never join across lines.
	 */
	private boolean continousFlag;
	private MyInt currentCounter;
	
	/**
	 * Cached clue depths, null until first requested.
	 */
	private Integer horizontalHeight;
	private Integer veriticalHeight;
	
	public Converter(BufferedImage image){
		if( image == null ) throw new NullPointerException("dev: image must be specified");
		this.image = image;
		this.veritical = null;
		this.horizontal = null;
		
		this.continousFlag = false;
	}
	
	@SuppressWarnings("unused")
	class MyInt {
		public int i;
		public MyInt(int init) { i = init; }
		public MyInt increment(int value){
			i+=value;
			return this;
		}
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append(i);
			return builder.toString();
		}
	}
	
	/**
	 * One empty list per line; a line with no dark pixels keeps an empty list.
	 */
	private ArrayList<ArrayList<MyInt>> initBlackBitCounter(int count){
		ArrayList<ArrayList<MyInt>> value = new ArrayList<ArrayList<MyInt>>(count);
		for( int i = 0; i < count; i++ )
			value.add(new ArrayList<MyInt>());
		
		return value;
	}
	
	/**
	 * A pixel starts a new run when the previous pixel was white or the row just began, and
	 * otherwise extends the current run. A row of white, dark, dark, white, dark gives [2, 1].
	 */
	public ArrayList<ArrayList<MyInt>> getVeriticalNumbers(){
		if( this.veritical != null ) return this.veritical;
		
		this.veritical = initBlackBitCounter(this.image.getHeight());
		
		this.continousFlag = false;
		this.currentCounter = null;
		
		for( int i = 0; i < image.getHeight(); i ++ ){
			this.continousFlag = false;
			this.currentCounter = null;
			for( int j = 0; j < image.getWidth(); j ++ ){
				// getRGB returns packed ARGB, and -1 is only opaque white, so any other colour
				// counts as filled, including translucent or near-white pixels.
				if( image.getRGB(j, i) != -1 ){
					if( this.continousFlag ) this.currentCounter.increment(1);
					else {
						this.currentCounter = new MyInt(1);
						this.veritical.get(i).add(this.currentCounter);
						this.continousFlag = true;
					}
				} else this.continousFlag = false;
			}
		}
		
		return this.veritical;
	}
	
	/**
	 * Same scan as getVeriticalNumbers, but per column and top to bottom, indexed by x.
	 */
	public ArrayList<ArrayList<MyInt>> getHorizontalNumbers(){
		if( this.horizontal != null ) return this.horizontal;
		
		this.horizontal = initBlackBitCounter(this.image.getWidth());
		
		this.continousFlag = false;
		this.currentCounter = null;
		
		for( int i = 0; i < image.getWidth(); i ++ ){
			this.continousFlag = false;
			this.currentCounter = null;
			for( int j = 0; j < image.getHeight(); j ++ ){
				if( image.getRGB(i, j) != -1 ){
					if( this.continousFlag ) this.currentCounter.increment(1);
					else {
						this.currentCounter = new MyInt(1);
						this.horizontal.get(i).add(this.currentCounter);
						this.continousFlag = true;
					}
				} else this.continousFlag = false;
			}
		}
		
		return this.horizontal;
	}
	
	public int getMaxHorizontalHeight(){
		if( this.horizontalHeight != null ) return this.horizontalHeight;
		this.horizontalHeight = getHeight(this.getHorizontalNumbers());
		return this.horizontalHeight;
	}
	
	public int getMaxVeriticalHeight(){
		if( this.veriticalHeight != null ) return this.veriticalHeight;
		this.veriticalHeight = getHeight(this.getVeriticalNumbers());
		return this.veriticalHeight;
	}
	
	/**
	 * Returns the length of the longest clue list, which is how many clue cells the band needs.
	 * The minimum is 1, so an all-white image still gets one clue row or column.
	 */
	private int getHeight(ArrayList<ArrayList<MyInt>> counters){
		int size = 0;
		for( int i = 0; i < counters.size(); i++ )
			if( counters.get(i).size() > size )
				size = counters.get(i).size();
		
		return Math.max(1, size);
	}
	
	/**
	 * Row-major index into the solution array: first argument times width plus second. Every
	 * caller passes the row first.
	 */
	public int xy2idx(int x, int y) { return x * image.getWidth() + y;  }
	
	/*
	 * array in which black rectangle have value true
	 */
	public boolean[] getSolution(){
		if( this.solution != null ) return this.solution;
		
		this.solution = new boolean[image.getHeight() * image.getWidth()];
		for( int row = 0; row < image.getHeight(); row++ ){ 
			for( int column = 0; column < image.getWidth(); column++ ){
				// For a 4-wide image, column 1 of row 2 lands at index 2 * 4 + 1 = 9.
				solution[xy2idx(row, column)] = (image.getRGB(column, row) != -1);
			}
		}
		
		return this.solution;
	}
	
	public Dimension getDimension(){ return new Dimension(this.image.getWidth(), this.image.getHeight()); }
}
