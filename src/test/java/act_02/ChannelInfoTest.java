/*
 * Checks the request strings ChannelInfo builds from its static fields and what its getters
 * return, setting each field to a single letter so that its place in each string shows.
 */
package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelInfoTest {
    @Test
    public void stringsCarryTheirFieldsInOrderAndReadsGoThroughTheHelper() {
        // Constructed first, as Controller's constructor also does, before any field is set.
        new ChannelInfo();
        ChannelInfo.qqNo = "Q";
        ChannelInfo.gameScore = "C";
        ChannelInfo.extraInfo = "E";
        ChannelInfo.mobileNumber = "M";
        ChannelInfo.otherInfo = "O";
        // The flag appears in the first field, which the last assertion expects as CH3.
        ChannelInfo.flag = 3;
        assertEquals("UPLOAD 124 139 Q C E#Z600", ChannelInfo.buildUploadScore());
        assertEquals("299 124 139 Q C E#Z600", ChannelInfo.buildMdoScore());
        assertEquals("INFO2 124 139 Z600 PRODUCT GAME PARTNERCODE SERVICE Q M O Z600",
                ChannelInfo.buildTencentInfo());
        assertArrayEquals(new Object[]{"PARTNER", "KEY2", 0, "CH3", "124"},
                new Object[]{ChannelInfo.getPartnerId(), ChannelInfo.getPartnerKey(), ChannelInfo.getCounter(),
                        ChannelInfo.getFirstField(), ChannelInfo.getSecondField()});
    }
}
