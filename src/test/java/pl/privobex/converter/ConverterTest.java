/*
 * Checks that Converter turns a black-and-white picture into per-row run lengths
 * (getVeriticalNumbers), per-column run lengths (getHorizontalNumbers), the longest of each list,
 * and a filled-cell array read through xy2idx.
 */
package pl.privobex.converter;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ConverterTest {
	
	/**
	 * Each string is one row; X becomes a black pixel and any other character white, and the width
	 * comes from the first row.
	 */
	private static BufferedImage image(String... rows){
		BufferedImage image = new BufferedImage(rows[0].length(), rows.length, BufferedImage.TYPE_INT_RGB);
		for( int row = 0; row < rows.length; row++ )
			for( int column = 0; column < rows[0].length(); column++ )
				image.setRGB(column, row, rows[row].charAt(column) == 'X' ? 0x000000 : 0xFFFFFF);
		return image;
	}
	
	@Test
	public void readsRunsBandHeightsAndSolutionRowFirst(){
		String[] picture = { "X.XX", "XX.X", "...." };
		Converter converter = new Converter(image(picture));
		
		// the run closing row 0 must not carry over into row 1
		assertEquals("[[1, 2], [2, 1], []]", converter.getVeriticalNumbers().toString());
		// Columns read top to bottom, so column 0 is X, X, . and gives one run of 2.
		assertEquals("[[2], [1], [1], [2]]", converter.getHorizontalNumbers().toString());
		assertEquals(2, converter.getMaxVeriticalHeight());
		assertEquals(1, converter.getMaxHorizontalHeight());
		
		boolean[] solution = converter.getSolution();
		assertEquals(12, solution.length);
		for( int row = 0; row < 3; row++ )
			for( int column = 0; column < 4; column++ )
				assertEquals(row + "," + column, picture[row].charAt(column) == 'X', solution[converter.xy2idx(row, column)]);
		
		// An all-white picture has no runs, yet both heights still come out as 1.
		Converter white = new Converter(image("...", "..."));
		assertEquals(1, white.getMaxVeriticalHeight());
		assertEquals(1, white.getMaxHorizontalHeight());
	}
}
