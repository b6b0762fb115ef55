-- 对讲小区与家庭: Activity_Family 从数据库 shopxx 读取 (.ci/run 载入; 可重复载入)
SET NAMES utf8mb4;
CREATE DATABASE IF NOT EXISTS shopxx DEFAULT CHARACTER SET utf8mb4;
USE shopxx;

DROP TABLE IF EXISTS control_community_family;
DROP TABLE IF EXISTS control_community;

CREATE TABLE control_community (
  id BIGINT NOT NULL PRIMARY KEY,
  city_code VARCHAR(16),
  city_name VARCHAR(64),
  community_code VARCHAR(16),
  community_name VARCHAR(64),
  country_code VARCHAR(16),
  country_name VARCHAR(64),
  voice_server_ip VARCHAR(64),
  voice_server_port INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE control_community_family (
  id BIGINT NOT NULL PRIMARY KEY,
  community BIGINT NOT NULL,
  building_code BIGINT,
  building_name VARCHAR(64),
  unit_code BIGINT,
  unit_name VARCHAR(64),
  family_code BIGINT,
  family_name VARCHAR(64),
  verification_code VARCHAR(38),
  verification_pass_word VARCHAR(4)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO control_community VALUES
  (1, '0755', '深圳', 'QSY', '青松苑', '86', '中国', '127.0.0.1', 8906);

INSERT INTO control_community_family VALUES
  (1, 1, 0, '管理中心', 0, '', 0, '管理中心', 'QSY00000000000000000000000000000000000', '0000'),
  (2, 1, 1, '1栋', 1, '1单元', 101, '101室', 'QSY01010101000000000000000000000000000', '1010'),
  (3, 1, 1, '1栋', 1, '1单元', 102, '102室', 'QSY01010102000000000000000000000000000', '1020'),
  (4, 1, 1, '1栋', 2, '2单元', 201, '201室', 'QSY01020201000000000000000000000000000', '2010');
