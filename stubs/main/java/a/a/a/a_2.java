// Stand-in for pinyin4j's ChineseToPinyinResource (obfuscated a.a.a.a_2): a_3.a is the singleton,
// a_4 the Unicode-to-Hanyu-Pinyin table from pinyin4j's pinyindb/unicode_to_hanyu_pinyin.txt
// (com.belerweb:pinyin4j:2.5.1), keyed by upper-case hex code unit, e.g. "4E00" -> "(yi1)".
package a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class a_2 {
    public final Properties a_4 = new Properties();

    private a_2() {
        try (InputStream in = a_2.class.getResourceAsStream("/pinyindb/unicode_to_hanyu_pinyin.txt")) {
            if (in == null) {
                throw new IllegalStateException("pinyindb/unicode_to_hanyu_pinyin.txt not on the class path");
            }
            a_4.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class a_3 {
        public static final a_2 a = new a_2();
    }
}
