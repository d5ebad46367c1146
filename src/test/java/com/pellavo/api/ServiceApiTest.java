/*
 * Tests the channel list, translation of a seeded Spanish post, and RestClient's static helpers:
 * URL building, a plain text fetch, the user agent, and date parsing and formatting on two threads
 * at once.
 */
package com.pellavo.api;

import static org.junit.Assert.*;

import com.pellavo.android.Robo;
import com.pellavo.common.util.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
		// Five channels, with the master at id 0 first.
		assertEquals(5, cs.size());
		assertEquals(0, cs.get(0).getId());
	}

	@Test
	public void translatesSpanishIntoEnglish() throws Exception {
		Post p = Post.get(4);
		// translate returns true and replaces the post's content in place.
		assertTrue(Translator.translate(p));
		assertTrue(p.getContent(), p.getContent().startsWith("There is a market of flowers"));
	}

	/** Tasks and services read and write dates at once; each gets its own back. */
	@Test
	public void datesParseAndFormatOnTwoThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (final String s : new String[] { "2026-01-02T03:04:05Z", "2031-11-12T13:14:15Z" }) {
			results.add(pool.submit(() -> {
				for (int i = 0; i < 5000; i++) {
					// Each thread round-trips its own date 5000 times and returns false on the
					// first mismatch. An exception thrown inside a task comes back from f.get() as
					// an ExecutionException and fails the test.
					if (!s.equals(RestClient.formatDate(RestClient.parseDate(s)))) return false;
				}
				return true;
			}));
		}
		for (Future<Boolean> f : results) assertTrue(f.get());
		pool.shutdown();
	}

	@Test
	public void textUrlAndUserAgent() throws Exception {
		// getUrl puts the base address before the given path.
		assertEquals("http://service.example:80/users/2/avatar", RestClient.getUrl("/users/2/avatar"));
		assertFalse(RestClient.getText("/users/2/avatar").isEmpty());
		assertEquals("PellaVo/1.0(1) Android (gzip)", RestClient.getUserAgent());
	}
}
