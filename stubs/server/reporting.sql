-- Part of the server stand-in (see StandInServer): the embedded database that /servlet/Reporting
-- runs the reports on (ReportingService), loaded into a fresh in-memory H2 database at the first
-- report. The mapping elements of data.xml map WINE rows to documents.
CREATE TABLE REGION (
	ID INT PRIMARY KEY,
	NAME VARCHAR(40) NOT NULL
);
CREATE TABLE WINE (
	ID INT AUTO_INCREMENT PRIMARY KEY,
	NAME VARCHAR(80) NOT NULL,
	COLOR VARCHAR(10),
	VINTAGE INT,
	PRICE DECIMAL(8, 2),
	REGION_ID INT,
	BOTTLED DATE,
	ORGANIC BOOLEAN DEFAULT FALSE,
	CONSTRAINT FK_WINE_REGION FOREIGN KEY (REGION_ID) REFERENCES REGION (ID)
);
INSERT INTO REGION (ID, NAME) VALUES (1, 'Bordeaux'), (2, 'Bourgogne'), (3, 'Loire'), (4, 'Rhône');
INSERT INTO WINE (NAME, COLOR, VINTAGE, PRICE, REGION_ID, BOTTLED, ORGANIC) VALUES
	('Château Margaux', 'rouge', 2015, 650.00, 1, DATE '2018-06-12', FALSE),
	('Château La Croix', 'rouge', 2019, 24.50, 1, DATE '2021-03-02', TRUE),
	('Entre-deux-Mers', 'blanc', 2022, 9.90, 1, DATE '2023-02-15', FALSE),
	('Meursault', 'blanc', 2020, 58.00, 2, DATE '2022-01-20', FALSE),
	('Pommard', 'rouge', 2018, 45.00, 2, DATE '2020-05-05', TRUE),
	('Sancerre', 'blanc', 2021, 19.80, 3, DATE '2022-04-11', TRUE),
	('Chinon', 'rouge', 2020, 13.40, 3, DATE '2021-09-30', FALSE),
	('Côte-Rôtie', 'rouge', 2017, 72.00, 4, DATE '2019-11-08', FALSE),
	('Tavel', 'rosé', 2022, 14.90, 4, NULL, TRUE);
