/*
 * Exercises the LogicRiddle window end to end: each test opens a fresh frame, writes a 6x4 PNG
 * built from PICTURE, then drives a File menu item through its modal file chooser and checks the
 * JTable and the console text. The table puts three clue columns left of the grid and two clue
 * rows above it, sized by the longest row and column run lists. choose handles the menu click and
 * the chooser, find locates components by type, and assertGrid reads cell colors on the event
 * dispatch thread.
 */
package pl.privobex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as a user does: menu item, file chooser, then reads the table and console.
 * X is black, R red, T half-transparent white; all three count as filled.
 */
public class LogicRiddleTest {
	/**
	 * Filled cells give row runs 1,1,1 / none / 1,2 / 2,1 and column runs 1,1 / 2 / 1 / none / 1 /
	 * 1,2.
	 */
	private static final String[] PICTURE = { "X.X..R", "......", ".X..XT", "XX...X" };
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private JFrame frame;
	private JTable table;
	private JTextArea console;
	private File picture;
	
	@Before
	public void openWindow() throws Exception {
		// LogicRiddle is built on the event thread, and its frame is then taken as the last entry
		// of Frame.getFrames(), since no reference is returned.
		EventQueue.invokeAndWait(() -> new LogicRiddle());
		Frame[] frames = Frame.getFrames();
		frame = (JFrame) frames[frames.length - 1];
		EventQueue.invokeAndWait(() -> frame.setVisible(true));
		table = find(frame, JTable.class);
		console = find(frame, JTextArea.class);
		
		// Indexed by the position of each PICTURE character in ".XRT": opaque white, opaque black,
		// opaque red, and white at alpha 0x80.
		int[] argb = { 0xFFFFFFFF, 0xFF000000, 0xFFFF0000, 0x80FFFFFF };
		BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB);
		for( int row = 0; row < 4; row++ )
			for( int column = 0; column < 6; column++ )
				image.setRGB(column, row, argb[".XRT".indexOf(PICTURE[row].charAt(column))]);
		picture = folder.newFile("pic.png");
		ImageIO.write(image, "png", picture);
	}
	
	@After
	public void closeWindow() throws Exception {
		EventQueue.invokeAndWait(() -> frame.dispose());
	}
	
	@Test
	public void openImageShowsCluesAndEmptyWhiteGrid() throws Exception {
		choose("Open image", picture);
		
		assertTrue(console.getText().startsWith("Image loaded pic.png; height: 4; width: 6"));
		// Rows 0 and 1 hold column clues and rows 2 to 5 hold row clues, each list starting in the
		// first slot with blanks after it; for example, grid column 5 (R, ., T, X) gives 1 over 2
		// in table column 8.
		String[] expected = {
			",,,1,2,1,,1,1",
			",,,1,,,,,2",
			"1,1,1,,,,,,",
			",,,,,,,,",
			"1,2,,,,,,,",
			"2,1,,,,,,," };
		// There are three clue columns because row 0 has three runs, and two clue rows because no
		// column has more than two.
		assertEquals(6 + 3, table.getColumnCount());
		assertEquals(4 + 2, table.getRowCount());
		for( int row = 0; row < expected.length; row++ ){
			StringBuilder line = new StringBuilder();
			for( int column = 0; column < table.getColumnCount(); column++ )
				line.append(column == 0 ? "" : ",").append(table.getValueAt(row, column));
			assertEquals(expected[row], line.toString());
		}
		// Opening without resolving leaves every grid cell white.
		assertGrid(false);
	}
	
	@Test
	public void openAndResolveShadesFilledCells() throws Exception {
		choose("Open Image and resolve", picture);
		assertGrid(true);
	}
	
	@Test
	public void saveWritesTableAsGifAndReportsWriteErrors() throws Exception {
		choose("Open image", picture);
		File gif = new File(folder.getRoot(), "out.gif");
		choose("Save as image...", gif);
		
		// The GIF is a snapshot of the table at its current on-screen size.
		BufferedImage saved = ImageIO.read(gif);
		Dimension size = table.getSize();
		assertEquals(size.width, saved.getWidth());
		assertEquals(size.height, saved.getHeight());
		assertTrue(console.getText().contains("Saving out.gif... done"));
		
		// A parent directory that was never created makes the write fail; the error goes to the
		// console and the frame stays open.
		File missing = new File(new File(folder.getRoot(), "missing"), "out.gif");
		choose("Save as image...", missing);
		assertTrue(console.getText().contains("Saving out.gif... write error: "));
		assertFalse(missing.exists());
		assertTrue(frame.isShowing());
	}
	
	@Test
	public void textFileLeavesTableAsItWas() throws Exception {
		choose("Open image", picture);
		// The model and the console text are captured so the test can show that a non-image file
		// changes neither.
		TableModel model = table.getModel();
		String log = console.getText();
		File text = folder.newFile("notes.txt");
		Files.writeString(text.toPath(), "not an image");
		
		choose("Open image", text);
		assertSame(model, table.getModel());
		assertEquals(log, console.getText());
	}
	
	/** Each grid cell is WHITE (W), or LIGHT_GRAY (G) for a filled pixel when resolved. */
	private void assertGrid(boolean resolved) throws Exception {
		StringBuilder expected = new StringBuilder();
		StringBuilder shown = new StringBuilder();
		EventQueue.invokeAndWait(() -> {
			for( int row = 0; row < 4; row++ ){
				for( int column = 0; column < 6; column++ ){
					// Grid cell (row, column) sits at table cell (row + 2, column + 3), past the
					// clue rows and columns; prepareRenderer gives the background the table would
					// paint.
					Color background = table.prepareRenderer(table.getCellRenderer(row + 2, column + 3), row + 2, column + 3).getBackground();
					// A ? marks any other color, so a mismatch shows up in the string comparison.
					shown.append(Color.LIGHT_GRAY.equals(background) ? 'G' : Color.WHITE.equals(background) ? 'W' : '?');
					expected.append(resolved && PICTURE[row].charAt(column) != '.' ? 'G' : 'W');
				}
				shown.append('\n');
				expected.append('\n');
			}
		});
		assertEquals(expected.toString(), shown.toString());
	}
	
	/** Clicks the File menu item and approves file in the chooser that it opens. */
	private void choose(String item, File file) throws Exception {
		JMenuItem menuItem = null;
		for( Component component : frame.getJMenuBar().getMenu(0).getMenuComponents() )
			if( item.equals(((JMenuItem) component).getText()) ) menuItem = (JMenuItem) component;
		JMenuItem click = menuItem;
		CountDownLatch done = new CountDownLatch(1);
		// doClick runs later on the event thread because the modal chooser blocks that call until
		// it is approved; the latch opens only once the menu action has returned.
		EventQueue.invokeLater(() -> { click.doClick(); done.countDown(); });
		
		JFileChooser chooser = null;
		// Polls every 20 ms for up to 10 seconds for a showing dialog that contains a
		// JFileChooser.
		for( long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(20) )
			for( Window window : Window.getWindows() )
				if( chooser == null && window instanceof JDialog && window.isShowing() )
					chooser = find(window, JFileChooser.class);
		assertNotNull("no file chooser for " + item, chooser);
		JFileChooser dialog = chooser;
		// approveSelection closes the chooser, and the blocked menu action then goes on with the
		// chosen file.
		EventQueue.invokeAndWait(() -> { dialog.setSelectedFile(file); dialog.approveSelection(); });
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// lets the table lay itself out after a new model
		EventQueue.invokeAndWait(() -> {});
	}
	
	/**
	 * Searches depth-first and returns the component itself if it matches, else the first match
	 * among its descendants in child order, or null.
	 */
	private static <T> T find(Component component, Class<T> type){
		if( type.isInstance(component) ) return type.cast(component);
		if( component instanceof Container )
			for( Component child : ((Container) component).getComponents() ){
				T found = find(child, type);
				if( found != null ) return found;
			}
		return null;
	}
}
