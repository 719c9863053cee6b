/*
 * Checks both ways ChatExample makes a chat agent: a DeclaredAgent subclass and builtAgent. A
 * plain message is echoed back, and a message naming an action with arguments comes back with its
 * result, 2 plus 40 or 6 times 7, both 42. Agents are stopped in finally so that a failed
 * assertion still releases them.
 */
package com.zalsavan.agents;

import com.zalsavan.example.ChatExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentChatTest {

    @Test
    void declaredAgentStartsOnFirstChatAndCallsItsRoleAction() {
        Agent agent = new ChatExample.DeclaredAgent();
        try {
            assertTrue(agent.chat("Hello there").contains("Hello there"));
            assertEquals("declared-assistant", agent.getName());
            assertTrue(agent.chat("Please use add with a=2 and b=40").contains("42"));
        } finally {
            agent.stop();
        }
    }

    @Test
    void builtAgentCallsItsConfiguredAction() {
        Agent agent = ChatExample.builtAgent();
        try {
            assertTrue(agent.chat("Call multiply with x=6 and y=7").contains("42"));
        } finally {
            agent.stop();
        }
    }
}
