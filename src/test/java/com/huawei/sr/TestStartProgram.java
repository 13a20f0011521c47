package com.huawei.sr;

import java.nio.file.Files;
import java.nio.file.Path;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The test start: profile remote with tempTest=yes, the database in a new directory at tempDbPath, the array
 * stand-in running.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "tempTest=yes")
@ActiveProfiles("remote")
public abstract class TestStartProgram {
    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        TestArray.start();
        Path db = Files.createTempDirectory("pmsdb");
        try (Options options = new Options().setCreateIfMissing(true); RocksDB rocksdb = RocksDB.open(options, db.toString())) {
            registry.add("tempDbPath", db::toString);
        }
    }
}
