/*
 * Declares the LegalEntities table from a flat column list that Table.create joins into one CREATE
 * TABLE statement. No primary key is declared, so uniqueness of LegalEntityID is not enforced by
 * this schema.
 */
package com.galdetro.ffm.database;

public class LegalEntityTable extends Table {

    public static final String TABLE_NAME = "LegalEntities";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        // Four columns are NOT NULL: LegalEntityID, LegalEntityCode, LegalEntityName and
        // LegalEntityFullName. An insert missing any of them fails. All address, contact, location
        // and classification fields may be null.
        return new String[] {
                "LegalEntityID INTEGER NOT NULL",
                "LegalEntityCode TEXT NOT NULL",
                "LegalEntityName TEXT NOT NULL",
                "IPN TEXT NULL",
                "LocalityID INTEGER NULL",
                "Street TEXT NULL",
                "Building TEXT NULL",
                "ObjectDescription TEXT NULL",
                "Latitude REAL NULL",
                "Longitude REAL NULL",
                "Color TEXT NULL",
                "WorkTime TEXT NULL",
                "PhoneNumber TEXT NULL",
                "ContactPerson TEXT NULL",
                "Comment TEXT NULL",
                "WebSite TEXT NULL",
                "Email TEXT NULL",
                "LegalEntityType TEXT NULL",
                "LegalEntityChannel TEXT NULL",
                "LegalEntityNetwork TEXT NULL",
                "CountryID INTEGER NULL",
                "CountryName TEXT NULL",
                "RegionID INTEGER NULL",
                "RegionName TEXT NULL",
                "AreaID INTEGER NULL",
                "AreaName TEXT NULL",
                "DistrictAreaID INTEGER NULL",
                "DistrictAreaName TEXT NULL",
                "CityID INTEGER NULL",
                "LocalityName TEXT NULL",
                "LegalEntityFullName TEXT NOT NULL",
                "LegalEntityAdress TEXT NULL",
        };
    }
}
