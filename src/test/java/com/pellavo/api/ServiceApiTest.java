package com.pellavo.api;

import static org.junit.Assert.*;

import com.pellavo.android.Robo;
import com.pellavo.common.util.Translator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channels, translation and RestClient's own calls, as the application starts it, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest {

	@Before
	public void service() {
		Robo.service();
	}

	@Test
	public void channelsComeAfterTheMaster() throws Exception {
		List<Channel> cs = Channel.all();
		assertEquals(5, cs.size());
		assertEquals(0, cs.get(0).getId());
	}

	@Test
	public void translatesSpanishIntoEnglish() throws Exception {
		Post p = Post.get(4);
		assertTrue(Translator.translate(p));
		assertTrue(p.getContent(), p.getContent().startsWith("There is a market of flowers"));
	}

	@Test
	public void textUrlAndUserAgent() throws Exception {
		assertEquals("http://service.example:80/users/2/avatar", RestClient.getUrl("/users/2/avatar"));
		assertFalse(RestClient.getText("/users/2/avatar").isEmpty());
		assertEquals("PellaVo/1.0(1) Android (gzip)", RestClient.getUserAgent());
	}
}
