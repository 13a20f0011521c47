/*
 * Builds iText paragraphs, phrases, chunks and cells whose text uses a font able to show Chinese.
 * The static getChineseFont is the source of those fonts: it loads the ukai.ttc collection when
 * that file exists, otherwise iText's default font, and wraps the result at the requested size and
 * weight. The constructor, the three protected helpers, ContentCell and HeadCell all take their
 * fonts from it.
 */
package com.huawei.sr.module.export.beans;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfParagraph extends Paragraph
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfParagraph.class);
    
	private static final long serialVersionUID = -244970043180837974L;


    public PdfParagraph(String content, int fontSize, boolean isBold)
    {
        // getChineseFont must be static because it runs inside the super call, before this object
        // exists.
        super(content, getChineseFont(fontSize, isBold));
    }

	//PDF中输出中文
 	public static Font getChineseFont(int nfontsize,boolean isBold){
		Font fontChinese = null;
		try {
		    BaseFont bfChinese;
		    // 如果有字体文件，则使用字体文件
		    if (new File("/usr/share/fonts/cjkuni-ukai/ukai.ttc").exists())
	        {
	            // The ",0" suffix picks the first face in the collection; IDENTITY_H with
	            // embedding set to true puts the glyphs into the PDF, so readers need no installed
	            // font.
	            bfChinese = BaseFont.createFont("/usr/share/fonts/cjkuni-ukai/ukai.ttc,0",
	                    BaseFont.IDENTITY_H,
	                    true);
	        }
		    else
		    {
		        // The fallback is iText's default Helvetica with WinAnsi encoding, which has no
		        // Chinese glyphs.
		        bfChinese = BaseFont.createFont();
		    }
		    if (isBold) {
		        fontChinese = new Font(bfChinese, nfontsize, Font.BOLD);
	        }
	        else
	        {
	            fontChinese = new Font(bfChinese, nfontsize, Font.NORMAL);
	        }
			
		} catch (DocumentException e) {
			LOGGER.error("DocumentException",e);
		} catch (IOException e) {
		    LOGGER.error("IOException",e);
		}
		// Null when either exception was caught, since the error is only logged.
		return fontChinese;
		
	}

	
	/**
	 * 
	 * 表格里批量显示中文内容
	 */
	protected Cell changeCell(String str,int nfontsize, boolean isBold) throws IOException, BadElementException, DocumentException{
		
		Phrase ph = changeChinese(str, nfontsize, isBold);
		Cell cell = new Cell(ph);
		return cell;
	}

	/**
	 * 
	 * 输出单条中文
	 */
	protected Chunk changeChunk(String str,int nfontsize, boolean isBold) throws IOException, BadElementException, DocumentException {
		
	    Font fontChinese = getChineseFont(nfontsize, isBold);
		Chunk chunk = new Chunk(str,fontChinese);
		return chunk;
	}
		
	/**
	 * 
	 * 批量输出中文
	 */
	protected Phrase changeChinese(String str,int nfontsize, boolean isBold) throws IOException, BadElementException, DocumentException{

	    Font fontChinese = getChineseFont(nfontsize, isBold);
		Phrase ph = new Phrase(str, fontChinese); 
		return ph;
		
	}
}
