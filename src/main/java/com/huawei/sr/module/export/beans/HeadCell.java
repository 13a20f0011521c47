/*
 * PDF table header cell showing text in PdfParagraph's 11-point regular font, centered, on the
 * CombinedTaskConstants.BG_COLOR_HEAD background.
 */
package com.huawei.sr.module.export.beans;

import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

public class HeadCell extends PdfPCell
{
    public HeadCell(String content)
    {
        super.setPhrase(new Phrase(content, PdfParagraph.getChineseFont(11, false)));
        {
            super.setHorizontalAlignment(Element.ALIGN_CENTER);
            super.setBackgroundColor(CombinedTaskConstants.BG_COLOR_HEAD);
        }
        
    }
}
