/*
 * Listens to Spring Boot lifecycle events and keeps a process-wide readiness flag. The ready event
 * logs and sets the static flag to true; the failed and started events are only logged. Other code
 * polls isApplicationReady, and nothing in this class sets the flag back to false.
 */
package com.huawei.sr.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.SpringApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStatus implements ApplicationListener<SpringApplicationEvent>
{

    private static final Logger logger = LoggerFactory.getLogger(ApplicationStatus.class);

    /**
     * Static and volatile so a thread reading through the static getter sees the value written by
     * the event-handling thread without locking.
     */
    private static volatile boolean applicationReady = false;

    @Override
    public void onApplicationEvent(SpringApplicationEvent event)
    {
        if (event instanceof ApplicationReadyEvent)
        {
            logger.info("Application started successfully, Embed-SystemReporter service started.");
            // This is the only write to the flag, and it always writes true.
            setApplicationReady(true);
        }
        else if (event instanceof ApplicationFailedEvent)
        {
            logger.info(
                    "Spring Container launched failed, Embed-SystemReporter service not available.");
        }
        else if (event instanceof ApplicationStartedEvent)
        {
            logger.info(
                    "Spring Container launched successfully, Embed-SystemReporter service started.");
        }
    }

    public static boolean isApplicationReady()
    {
        return applicationReady;
    }

    private static void setApplicationReady(boolean applicationReady)
    {
        ApplicationStatus.applicationReady = applicationReady;
    }

}
