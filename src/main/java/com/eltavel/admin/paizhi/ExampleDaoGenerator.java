package com.eltavel.admin.paizhi;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

/**
 * Generates entities and DAOs.
 * <p>
 * Run it as a Java application (not Android).
 */
public class ExampleDaoGenerator {

    public static void main(String[] args) throws Exception {
        // Version 1 of the schema; the generated classes go into the Java package "db".
        Schema schema = new Schema(1, "db"); // Schema version and the (java) package name of the generated files.
        addTaskDetail(schema);//添加表(若添加多个表，在这一行下面添加)
        try {
            // The output path is relative to the working directory, so run this from the folder
            // that sits next to EltavelAuto.
            new DaoGenerator().generateAll(schema,"../EltavelAuto/app/src/main/java-gen");//配置生成的dao存储的路径
        } catch (Exception e) {
            // A failure is only printed, so main still returns normally.
            e.printStackTrace();
        }
    }

    private static void addTaskDetail(Schema schema) {
        Entity note = schema.addEntity("User");//配置表表名
        // Adds the long primary key column "id".
        note.addIdProperty();//列名
        // userId is the only column that cannot be null.
        note.addStringProperty("userId").notNull();
        note.addStringProperty("username");
        note.addIntProperty("age");
        note.addStringProperty("phone");
    }

}
