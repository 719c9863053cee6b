/*
 * Tests turning an agent's chat answer into typed values. chatWithFormat fills records, and a
 * plain class with only private fields, in each format. chatWithStructure re-asks through a
 * RetryableParser that records every attempt until its retries run out. Fields missing from an
 * answer take defaults that OutputValidator then reports. FormatAwareOutputParser is also checked
 * on its own against code fences, TOON and TONL tables, and unparseable text.
 */
package com.zalsavan.parser;

import com.zalsavan.agents.Agent;
import com.zalsavan.example.ChatExample;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.annotations.Formatted;
import com.zalsavan.parser.OutputValidator.Min;
import com.zalsavan.parser.OutputValidator.Required;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StructuredChatTest {

    /**
     * The parser ignores these rules and OutputValidator applies them: name may not be null and
     * age must be at least 18.
     */
    public record Member(@Required String name, @Min(18) int age, boolean active) { }

    @Formatted(OutputFormat.TONL)
    public record Ticket(String title, List<String> labels) { }

    /** Like @Formatted's own example: private fields, no setters or getters. */
    public static class Invoice {
        private String number;
        private double total;
        private boolean paid;

        /**
         * Invoice has no equals, so the test compares this string.
         */
        @Override
        public String toString() {
            return number + " " + total + " " + paid;
        }
    }

    public record Book(String title, int pages) { }

    @Test
    void plainClassFieldsAreFilledAndATonlRowThatDoesNotConvertIsAskedForAgain() {
        Agent agent = ChatExample.builtAgent();
        // The parser is created outside the agent, so its attempt record stays readable after the
        // call fails.
        RetryableParser<Book> parser = RetryableParser.wrap(FormatAwareOutputParser.tonl(Book.class)).build();
        try {
            for (OutputFormat format : List.of(OutputFormat.JSON, OutputFormat.YAML)) {
                assertEquals("INV-7 99.95 true", agent.chatWithFormat(
                    "Bill number=INV-7 total=99.95 paid=true", Invoice.class, format, 0).toString(), format.name());
            }
            // pages=many cannot become an int. With 1 retry there are 2 attempts, and the first
            // output holds many as a quoted string.
            assertThrows(ParseException.class, () -> agent.chatWithStructure("Shelve title=Dune pages=many", parser, 1));
            assertEquals(2, parser.getAttemptCount());
            assertTrue(parser.getAttempts().get(0).output().contains("\"many\""), parser.getAttempts().get(0).output());
        } finally {
            agent.stop();
        }
    }

    @Test
    void chatWithFormatTurnsTheAnswerIntoTheCallersType() {
        Agent agent = ChatExample.builtAgent();
        try {
            for (OutputFormat format : List.of(OutputFormat.JSON, OutputFormat.YAML, OutputFormat.TOON, OutputFormat.TONL)) {
                assertEquals(new Member("Ada, Countess", 36, true),
                    agent.chatWithFormat("Register name=\"Ada, Countess\" age=36 active=true", Member.class, format, 0),
                    format.name());
            }
            // The title contains a colon and the labels a list, and both must come back intact
            // through the overload that takes no format.
            assertEquals(new Ticket("Crash: on start", List.of("bug", "p1")), agent.chatWithFormat(
                "File {\"title\": \"Crash: on start\", \"labels\": [\"bug\", \"p1\"]}", Ticket.class, 0));
        } finally {
            agent.stop();
        }
    }

    @Test
    void anUnparseableAnswerIsAskedForAgainUntilTheRetriesRunOut() {
        Agent agent = ChatExample.builtAgent();
        RetryableParser<Member> parser = RetryableParser.wrap(FormatAwareOutputParser.json(Member.class)).build();
        try {
            ParseException failure = assertThrows(ParseException.class,
                () -> agent.chatWithStructure("Tell me about someone", parser, 2));
            assertTrue(failure.getMessage().contains("after 2 retries"), failure.getMessage());
            assertEquals(3, parser.getAttemptCount());
            assertTrue(parser.getAttempts().get(0).output().startsWith("You said: Tell me about someone"));
            assertTrue(parser.getAttempts().get(1).output().startsWith("You said: Your previous response could not be parsed"));
            assertFalse(parser.getAttempts().get(2).success());
        } finally {
            agent.stop();
        }
    }

    @Test
    void missingFieldsParseToDefaultsThatTheValidatorReports() {
        Agent agent = ChatExample.builtAgent();
        try {
            // The prompt gives no name or active, so they come back null and false, and age 12
            // breaks the minimum.
            Member member = agent.chatWithFormat("Add age=12", Member.class, OutputFormat.YAML, 0);
            assertEquals(new Member(null, 12, false), member);
            assertEquals(List.of("name is required but was null", "age must be at least 18.0 (was 12)"),
                new OutputValidator().validate(member));
            // 18 meets the minimum exactly, so the list is empty.
            assertEquals(List.of(), new OutputValidator().validate(new Member("Bo", 18, false)));
        } finally {
            agent.stop();
        }
    }

    @Test
    void parserCleansFencesReadsTablesAndRejectsWhatItCannotHold() {
        // TEXT cannot hold a record, so the factory refuses it.
        assertThrows(IllegalArgumentException.class, () -> FormatAwareOutputParser.text(Member.class));
        assertEquals(new Member("Bo", 20, false),
            FormatAwareOutputParser.toon(Member.class).parseOrThrow("```TOON\nitems[1]{name,age,active}:\n  Bo,20,false\n```"));
        assertEquals(new Member("Bo", 20, true),
            FormatAwareOutputParser.tonl(Member.class).parseOrThrow("data[1]{name:str,age:i32,active:bool}:\n  Bo, 20, true"));
        // parse does not throw. It returns a failure that keeps the raw text and an error message.
        ParseResult<Member> bad = FormatAwareOutputParser.json(Member.class).parse("no json here");
        assertTrue(bad.isFailure());
        assertEquals("no json here", bad.getRawOutput());
        assertTrue(bad.getError().startsWith("Failed to parse JSON output"), bad.getError());
    }
}
