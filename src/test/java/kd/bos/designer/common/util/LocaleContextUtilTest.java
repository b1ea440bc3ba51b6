/*
 * Checks that validateLocale returns null for a supported locale and an error result with
 * PARAM_INVALID otherwise, and that executeWithLocale runs the given supplier under the requested
 * language and then restores the language that was current before; an unsupported locale leaves
 * the current language unchanged.
 */
package kd.bos.designer.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.lang.Lang;

class LocaleContextUtilTest {

    @Test
    void validatesAndSwitchesTheLanguageForOneAction() {
        assertNull(LocaleContextUtil.validateLocale("en_US"));
        assertEquals("PARAM_INVALID", LocaleContextUtil.validateLocale("fr_FR").getErrorCode());
        Lang before = Lang.get();
        assertEquals(Lang.en_US, LocaleContextUtil.executeWithLocale("en_US", Lang::get));
        assertEquals(before, Lang.get());
        assertEquals(before, LocaleContextUtil.executeWithLocale("fr_FR", Lang::get));
    }
}
