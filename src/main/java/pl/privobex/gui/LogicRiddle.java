/*
 * A Swing window loads an image, passes it to Converter and shows the result in a JTable with
 * three regions: a top band of column clues, a left band of row clues, and an image-sized grid at
 * the lower right. RiddleTableModel maps each table cell to a clue by subtracting the band sizes
 * from its coordinates. RiddleTableRenderer colours the bands, draws a guide line every five cells
 * and, when resolving, shades the cells of non-white pixels. Saving paints the current table into
 * a GIF file. Status and errors are appended to a text console at the bottom through write and
 * writeln.
 */
package pl.privobex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.privobex.converter.Converter;

public class LogicRiddle {

	private JFrame frameLogicRiddleGenerator;
	private JScrollPane scrollPane;
	private JPanel panel;
	private JTable table;
	private JFileChooser fileChooser;
	
	/**
	 * Selects which edges a CustomBorder draws: left only, bottom only, or both.
	 */
	enum BorderRendererMode {
		Left,
		Bottom,
		Both
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the event dispatch thread, as Swing requires; any failure
		// during construction is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					LogicRiddle window = new LogicRiddle();
					window.frameLogicRiddleGenerator.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public LogicRiddle() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frameLogicRiddleGenerator = new JFrame();
		frameLogicRiddleGenerator.setTitle("Logic riddle generator");
		frameLogicRiddleGenerator.setBounds(100, 100, 623, 398);
		frameLogicRiddleGenerator.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JMenuBar menuBar = new JMenuBar();
		frameLogicRiddleGenerator.setJMenuBar(menuBar);
		
		JMenu menuFile = new JMenu("File");
		menuBar.add(menuFile);
		
		JMenuItem menuItemOpenImage = new JMenuItem("Open image");
		menuItemOpenImage.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				openImage(false);
			}
		});
		menuFile.add(menuItemOpenImage);
		
		// Same as Open image, except that the renderer also shades the grid cells of dark pixels.
		JMenuItem menuItemOpenAndResolve = new JMenuItem("Open Image and resolve");
		menuItemOpenAndResolve.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				openImage(true);
			}
		});
		menuFile.add(menuItemOpenAndResolve);
		
		mntmSaveAsImage = new JMenuItem("Save as image...");
		this.mntmSaveAsImage.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event){
				saveToFile();
			}
		});
		menuFile.add(this.mntmSaveAsImage);
		
		scrollPane = new JScrollPane();
		frameLogicRiddleGenerator.getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		// The table sits in a plain panel rather than directly in the scroll pane. The panel's
		// default flow layout gives the table its preferred size, and the scroll pane scrolls the
		// whole panel.
		panel = new JPanel();
		
		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(new Font("Tahoma", Font.PLAIN, 9));
		table.setFillsViewportHeight(true);
		panel.add(table);
		
		scrollPane.setViewportView(panel);
		
		console = new JTextArea();
		console.setWrapStyleWord(true);
		console.setRows(4);
		frameLogicRiddleGenerator.getContentPane().add(console, BorderLayout.SOUTH);
		// BorderLayout keeps one component per region, and wrapping the console moves it into this
		// scroll pane's viewport, so the scroll pane is what ends up on the south edge.
		consoleScroll = new JScrollPane( console, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		frameLogicRiddleGenerator.getContentPane().add( consoleScroll, BorderLayout.SOUTH);
	}
	
	/**
	 * Renders the table at its current on-screen size into an off-screen image and writes it to
	 * the chosen file. Outcomes are reported on the console, and cancelling the dialog does
	 * nothing.
	 */
	private void saveToFile(){
		this.fileChooser = new JFileChooser();
		if( this.fileChooser.showSaveDialog(this.frameLogicRiddleGenerator) != JFileChooser.APPROVE_OPTION) return;
		
		try {
			Dimension size = this.table.getSize();
		
			// BufferedImage throws IllegalArgumentException for a zero width or height, and that
			// case is caught by the second catch below.
			BufferedImage myImage = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_RGB );
			Graphics2D g2 = myImage.createGraphics();
			// The table paints its cells, borders and shading onto the off-screen graphics.
			// TYPE_INT_RGB has no alpha channel.
			this.table.paint(g2);
			g2.dispose();
		
			String fullName = this.fileChooser.getSelectedFile().getName();
			write(new StringBuilder().append("Saving ").append(fullName).append("... ").toString());
		
			// The file is always written as GIF, whatever extension the chosen name has.
			ImageIO.write(myImage, "GIF", this.fileChooser.getSelectedFile());
			writeln("done");
		} catch( IOException ioe ){
			writeln(new StringBuilder().append("write error: ").append(ioe.getMessage()).toString());
		} catch( IllegalArgumentException iae ){
			writeln("dev error: bad argument");
		}	
	}
	
	/**
	 * showSolution is passed on to the renderer. If reading fails, the error is logged, image
	 * stays null and the current table is left as it was.
	 */
	private void openImage(boolean showSolution){
		this.fileChooser = new JFileChooser();
		if( this.fileChooser.showOpenDialog(this.frameLogicRiddleGenerator) != JFileChooser.APPROVE_OPTION ) return;
		File file = fileChooser.getSelectedFile();
		BufferedImage image = null;
		try {
			image = ImageIO.read(file);
		} catch( IOException e ){
			writeln(new StringBuilder("error: ").append(e.getMessage()).toString());
		}
		// unreadable or unsupported file
		if( image == null ) return;
		// These three calls form one console line, such as "Image loaded a.png; height: 8; width:
		// 10".
		write(new StringBuilder("Image loaded ").append(file.getName()).toString());
		write(new StringBuilder("; height: ").append(image.getHeight()).toString());
		writeln(new StringBuilder("; width: ").append(image.getWidth()).toString());
		try {
			// Runtime errors raised while building the model are shown on the console instead of
			// reaching Swing.
			prepareTable(image, showSolution);
		} catch( Exception ex ){
			writeln(new StringBuilder("error: ").append(ex.getMessage()).toString());
		}
	}
	
	/**
	 * Width in pixels given to every column; it is applied again after each model swap.
	 */
	private int DefaultColumnWidth = 18;
	private JMenuItem mntmSaveAsImage;
	private JTextArea console;
	private JScrollPane consoleScroll;
	
	/**
	 * A fresh Converter is created for each image, so no clue lists cached for an earlier image
	 * carry over.
	 */
	private void prepareTable(BufferedImage image, boolean showSolution){
		Converter converter = new Converter(image);
		this.table.setModel(new RiddleTableModel(converter));
		// AbstractTableModel reports Object.class for every column, so registering the renderer
		// for Object makes it draw every cell.
		this.table.setDefaultRenderer(Object.class, new RiddleTableRenderer(converter, showSolution));
		// setModel rebuilds the table columns by default, so the widths must be set after it or
		// they would be lost.
		for( int i = 0; i < this.table.getColumnCount(); i++){
			this.table.getColumnModel().getColumn(i).setPreferredWidth(this.DefaultColumnWidth);
		    this.table.getColumnModel().getColumn(i).setWidth(this.DefaultColumnWidth);
		}
	}
	
	/**
	 * Lays out the riddle as a table. For a 10-wide, 8-tall image with at most 3 runs per column
	 * and 2 per row, the table has 8 + 3 = 11 rows and 10 + 2 = 12 columns. Cell (1, 4) shows the
	 * second run of image column 2, and cell (5, 0) shows the first run of image row 2.
	 */
	private class RiddleTableModel extends AbstractTableModel {
		private Converter converter;
		
		public RiddleTableModel(Converter converter){
			if( converter == null ) throw new NullPointerException("dev: no converter");
			this.converter = converter;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The top-left corner and the image grid both show blanks; only the two clue bands
			// hold numbers.
			if( rowIndex >= this.converter.getMaxHorizontalHeight() && columnIndex >= this.converter.getMaxVeriticalHeight())
				return "";
			if( rowIndex < this.converter.getMaxHorizontalHeight() && columnIndex < this.converter.getMaxVeriticalHeight())
				return "";
			// From here on the cell is in a clue band. In the top band, clues are aligned to the
			// top, so a column with fewer runs leaves blanks below them.
			if( rowIndex < this.converter.getMaxHorizontalHeight() 
					&& rowIndex < this.converter.getHorizontalNumbers().get(columnIndex - this.converter.getMaxVeriticalHeight()).size() )
				return this.converter.getHorizontalNumbers().get(columnIndex - this.converter.getMaxVeriticalHeight()).get(rowIndex);
			// In the left band, clues are aligned to the left, so a row with fewer runs leaves
			// blanks to their right.
			if( columnIndex < this.converter.getMaxVeriticalHeight()
					&& columnIndex < this.converter.getVeriticalNumbers().get(rowIndex - this.converter.getMaxHorizontalHeight()).size())
				return this.converter.getVeriticalNumbers().get(rowIndex - this.converter.getMaxHorizontalHeight()).get(columnIndex);
			return "";
		}
		
		/**
		 * Intentionally empty; isCellEditable already refuses every edit.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
		
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
		@Override
		public int getRowCount() { return this.converter.getDimension().height + this.converter.getMaxHorizontalHeight(); }
		@Override
		public String getColumnName(int columnIndex){ return ""; }
		@Override
		public int getColumnCount() { return this.converter.getDimension().width + this.converter.getMaxVeriticalHeight(); }
	}
	
	/**
	 * One DefaultTableCellRenderer component is reused for every cell, so each call sets the
	 * background and border again instead of relying on the previous cell's state.
	 */
	private class RiddleTableRenderer implements TableCellRenderer{
		private Converter converter;
		private DefaultTableCellRenderer renderer;
		
		private boolean showSolution;
		
		private CustomBorder leftBorder;
		private CustomBorder bottomBorder;
		private CustomBorder bothBorder;
		private Color lightColor;
		private Border defaultBorder;
		/**
		 * The three borders are built once and shared by all cells.
		 */
		public RiddleTableRenderer(Converter converter, boolean showSolution){
			if( converter == null ) throw new NullPointerException("dev: converter not set");
			this.converter = converter;
			this.leftBorder = new CustomBorder(BorderRendererMode.Left);
			this.bottomBorder = new CustomBorder(BorderRendererMode.Bottom);
			this.bothBorder = new CustomBorder(BorderRendererMode.Both);
			renderer = new DefaultTableCellRenderer();
			
			// Background colour of both clue bands.
			this.lightColor = new Color(235,235,235);
			
			this.showSolution = showSolution;
	    }
		
		/**
		 * Draws single-pixel guide lines on the left edge, the bottom edge, or both, in the
		 * graphics' current colour.
		 */
		class CustomBorder extends AbstractBorder {
			private BorderRendererMode mode;
			public CustomBorder(BorderRendererMode mode) { this.mode = mode; }
		    
		    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		      // AbstractBorder draws nothing itself, so only the lines below appear.
		      super.paintBorder(c, g, x, y, width, height);
		      switch( mode ){
		      	case Left:
		      		g.drawLine(x, y, x, y+height);
		      		break;
		      	case Bottom:
		      		// The line is placed at height - 1 so that it falls on the cell's last pixel
		      		// row rather than just outside it.
		      		g.drawLine(x, y+height-1, x+width, y+height-1);
		      		break;
		      	case Both:
		      		g.drawLine(x, y, x, y+height);
		      		g.drawLine(x, y+height-1, x+width, y+height-1);
		      		break;
		      }
		    }
		}
		
		/**
		 * The first call remembers the component's border at that moment; passing null later
		 * restores that remembered border.
		 */
		private void setBorder(DefaultTableCellRenderer component, Border newBorder) {
			if( this.defaultBorder == null ) this.defaultBorder = component.getBorder();
			if( newBorder == null )
				component.setBorder(this.defaultBorder);
			else
				component.setBorder(newBorder);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			DefaultTableCellRenderer stronglyTypedComponent = (DefaultTableCellRenderer) component;
			// Every value is either a run counter or an empty string from the model, so toString
			// is never called on null. The text is prefixed with a space.
			stronglyTypedComponent.setText(new StringBuilder().append(" ").append(value.toString()).toString());
			
			// Grid cell: offsets from the bands give the image row and column.
			if( row >= this.converter.getMaxHorizontalHeight() && column >= this.converter.getMaxVeriticalHeight()){
				// render field
				component.setBackground(Color.WHITE);
				setBorder( stronglyTypedComponent, null);
				// Left lines fall on image columns 0, 5, 10, and so on, and bottom lines under
				// image rows 4, 9, and so on. For example, image row 4 at column 5 gets both.
				if( ((column - this.converter.getMaxVeriticalHeight()) % 5 == 0 ) 
						&& ((row - this.converter.getMaxHorizontalHeight() + 1) % 5 == 0)){
					setBorder(stronglyTypedComponent, this.bothBorder);
					if( this.showSolution ) {
						// The index is row times width plus column, the same layout getSolution
						// fills, so the mask and the cell agree.
						if( this.converter.getSolution()[this.converter.xy2idx(row - this.converter.getMaxHorizontalHeight(), 
								  column - this.converter.getMaxVeriticalHeight())])
							component.setBackground(Color.LIGHT_GRAY);
						else
							component.setBackground(Color.WHITE);
					}
					return component;
				}
				if( (column - this.converter.getMaxVeriticalHeight() ) % 5 == 0 ) {
					setBorder(stronglyTypedComponent,  this.leftBorder);
					if( this.showSolution ) {
						if( this.converter.getSolution()[this.converter.xy2idx(row - this.converter.getMaxHorizontalHeight(), 
															  column - this.converter.getMaxVeriticalHeight())])
							component.setBackground(Color.LIGHT_GRAY);
						else
							component.setBackground(Color.WHITE);
					}
					return component;
				}
				if( (row - this.converter.getMaxHorizontalHeight() + 1) % 5 == 0) {
					setBorder(stronglyTypedComponent, this.bottomBorder);
					if( this.showSolution ) {
						if( this.converter.getSolution()[this.converter.xy2idx(row - this.converter.getMaxHorizontalHeight(), 
															  column - this.converter.getMaxVeriticalHeight())])
							component.setBackground(Color.LIGHT_GRAY);
						else
							component.setBackground(Color.WHITE);
					}
					return component;
				}
				if( this.showSolution ) {
					if( this.converter.getSolution()[this.converter.xy2idx(row - this.converter.getMaxHorizontalHeight(), 
														  column - this.converter.getMaxVeriticalHeight())])
						component.setBackground(Color.LIGHT_GRAY);
					else
						component.setBackground(Color.WHITE);
				}
					
				return component;
			}
			
			// Clue-band or corner cell.
			component.setBackground(this.lightColor);
			if( row < this.converter.getMaxHorizontalHeight() ){	
				// The column >= maxV check is needed because left-band columns have negative
				// offsets, and an offset such as -5 also leaves remainder 0.
				if( ((  column - this.converter.getMaxVeriticalHeight() ) % 5) == 0 && column >= this.converter.getMaxVeriticalHeight() ){
					// The last clue row also gets a bottom line, separating the clues from the
					// grid.
					if( row == this.converter.getMaxHorizontalHeight() - 1 )
						setBorder( stronglyTypedComponent , this.bothBorder);
					else
						setBorder( stronglyTypedComponent , this.leftBorder);
					return component;
				} else {
					if( row == this.converter.getMaxHorizontalHeight() - 1){
						setBorder( stronglyTypedComponent , this.bottomBorder);
						return component;
					}
				}
			} 
			// Left-band cells get bottom lines on the same image rows as the grid, so the guide
			// lines run on through the row clues.
			if( row > this.converter.getMaxHorizontalHeight() && column <= this.converter.getMaxVeriticalHeight() ){
				if( ((row - this.converter.getMaxHorizontalHeight() + 1) % 5 ) == 0 ){
					setBorder( stronglyTypedComponent , this.bottomBorder);
					return component;
				}
			}
			
			return component;
		}
		
	}
	
	/**
	 * Appends without a newline, so several calls can build one console line.
	 */
	private void write( String string ){
		this.console.append(string);
	}
	
	private void writeln( String string ){
		// Ends the line with the platform's line separator.
		write(new StringBuilder().append(string).append(System.getProperty("line.separator")).toString());
	}
}
