/*
 * Counts the usable OFD and PDF originals for invoice viewing, treating blank addresses and
 * addresses whose decoded path has an xml extension as absent.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.FileUtils;

/**
 * 查看发票的文件判断
 */
public class FpzsViewInvoiceServiceAdapter {

    /**
     * OFD、PDF 中真实原文件（非空且不是 xml）的个数
     */
    public int getInvoiceUrlCount(String ofdUrl, String pdfUrl) {
        // The result ranges from 0 to 2; for example, a PDF address plus an xml address stored as
        // OFD gives 1.
        return (int) Stream.of(ofdUrl, pdfUrl)
                .filter(url -> StringUtils.isNotBlank(url) && !"xml".equals(FileUtils.getFileTypeByPath(FileUtils.getDecodeRealPath(url))))
                .count();
    }

    /**
     * 是否有 OFD 或 PDF 原文件（原文件只有 xml 时为 false）
     */
    public boolean existInvoiceUrl(String ofdUrl, String pdfUrl) {
        // True when at least one address is counted.
        return getInvoiceUrlCount(ofdUrl, pdfUrl) > 0;
    }
}
