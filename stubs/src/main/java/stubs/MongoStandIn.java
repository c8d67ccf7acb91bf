/*
 * A stand-in for a MongoDB server, to run the cleanup program by hand where no MongoDB can be
 * installed. It hands on to mongo-java-server's in-memory backend, which speaks MongoDB's wire
 * protocol; nothing is kept once it stops.
 *
 * Arguments: [--port=N] database.collection=file.json ...
 * Each file is a JSON array of documents, inserted into that collection of that database.
 */
package stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.codecs.BsonArrayCodec;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonReader;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        int port = 27017;
        List<String> loads = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else {
                loads.add(arg);
            }
        }

        // Documents live only in memory and are lost when this process stops, unlike a MongoDB
        // server, which keeps them on disk.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        String address = "mongodb://127.0.0.1:" + port;

        try (MongoClient client = MongoClients.create(address)) {
            for (String load : loads) {
                String[] target = load.split("=", 2);
                String database = target[0].substring(0, target[0].indexOf('.'));
                String collection = target[0].substring(database.length() + 1);
                BsonArray documents = new BsonArrayCodec().decode(
                        new JsonReader(Files.readString(Path.of(target[1]))), DecoderContext.builder().build());
                client.getDatabase(database).getCollection(collection, BsonDocument.class)
                        .insertMany(documents.stream().map(BsonValue::asDocument).toList());
                System.out.println("Loaded " + documents.size() + " documents from " + target[1] + " into "
                        + target[0] + "; URI: " + address + "/" + database);
            }
        }
        System.out.println("Serving on " + address + "/<database> until stopped (Ctrl+C)");
        Thread.currentThread().join();
    }
}
