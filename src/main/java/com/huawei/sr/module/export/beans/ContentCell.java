/*
 * PDF table cell that shows text in PdfParagraph's 11-point regular font, aligned left when isLeft
 * is true and right otherwise.
 */
package com.huawei.sr.module.export.beans;

import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

public class ContentCell extends PdfPCell
{
    public ContentCell(String content, boolean isLeft)
    {
        super.setPhrase(new Phrase(content, PdfParagraph.getChineseFont(11, false)));
        
        {
            super.setHorizontalAlignment(isLeft ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
        }
    }
    
}
