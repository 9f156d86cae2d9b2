/*
 * Covers how FileUtils derives a file type from a path or file name, lower-cased and without any
 * query string. It also covers the type checks built on that, which types may be previewed, and
 * that a download URL built for a stored path decodes back to the same path.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileUtilsTest {

    @Test
    void fileTypesComeFromTheNameWithoutQueryOrCase() {
        assertEquals("pdf", FileUtils.getFileTypeByPath("/tenant/rim/2024/发票.PDF?v=1"));
        // The only dot belongs to a directory name, not to the last segment, so no type is found
        // and the result is "".
        assertEquals("", FileUtils.getFileTypeByPath("/tenant/rim.v2/file"));
        // The URL has no extension, so the type comes from the second argument, the file name.
        assertEquals("png", FileUtils.getFileType("http://h/img?id=1", "scan.png"));
        assertTrue(FileUtils.isExcel("导入模板.XLSX"));
        // Only the final extension counts, so "a.xlsx.pdf" is a PDF and not a workbook.
        assertFalse(FileUtils.isExcel("a.xlsx.pdf"));
        assertTrue(FileUtils.isImage("JPG"));
        assertFalse(FileUtils.isImage("ofd"));
    }

    @Test
    void previewIsRefusedOnlyForKnownUnpreviewableTypes() {
        assertTrue(FileUtils.isAllowPreviewFileType("1"));
        assertTrue(FileUtils.isAllowPreviewFileType("ofd"));
        // Null is allowed. Only types on the refusal list, such as "3" and "9" here, are turned
        // away.
        assertTrue(FileUtils.isAllowPreviewFileType(null));
        assertFalse(FileUtils.isAllowPreviewFileType("3"));
        assertFalse(FileUtils.isAllowPreviewFileType("9"));
        assertTrue(FileUtils.ablePreView("ofd"));
        assertFalse(FileUtils.ablePreView("zip"));
    }

    @Test
    void aDownloadUrlLeadsBackToTheStoredPath() {
        String path = "/tenant/rim/发票 1.pdf";
        String url = FileUtils.getOneDownloadUrl(path, "rim_fpzs_view", 0L, "perm1");
        // The entity id, primary key and permission item are appended as query parameters at the
        // end of the URL.
        assertTrue(url.endsWith("&entityId=rim_fpzs_view&pkId=0&permItemId=perm1"));
        // The path contains a space and non-ASCII characters, so it must survive encoding into the
        // URL and decoding back. A plain path passes through unchanged, and null gives "".
        assertEquals(path, FileUtils.getDecodeRealPath(url));
        assertEquals(path, FileUtils.getDecodeRealPath(path));
        assertEquals("", FileUtils.getDecodeRealPath(null));
    }
}
